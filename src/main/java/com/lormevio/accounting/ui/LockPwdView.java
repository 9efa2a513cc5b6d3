/*
 * Shows a gridSize x gridSize grid of circular dots for entering an unlock pattern. onSizeChanged
 * lays out the Dot squares and a path of their circles. A touch that starts on a dot enters the
 * drawing state, and each dot the finger then enters is appended once to selected. Lifting the
 * finger joins the 1-based indices with "-" and passes them to VerifyCallback. A false result
 * turns the selected dots and lines to the error colour, and each finished pattern is cleared 800
 * ms later. onDraw paints the dots first and then the connecting path, clipped so that it never
 * crosses a circle.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的输入界面
 */
public class LockPwdView extends View {
    /**
     * Phase of the whole view; each Dot separately keeps 0 for unselected and 1 for selected.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAWING = 1;
    private static final int STATE_ERROR = 2;

    /**
     * Milliseconds a finished pattern stays on screen before reset clears it.
     */
    private static final int RESET_DELAY_MS = 800;
    private static final String SEPARATOR = "-";

    /**
     * Source-only marker, so lint can check the values assigned to state.
     */
    @IntDef({STATE_IDLE, STATE_DRAWING, STATE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    @interface StateMarker {
    }

    private int normalColor;
    private int activeColor;
    private int errorColor;
    /**
     * Drawn inside selected dots while not in error; unselected dots get no icon.
     */
    private Drawable normalIcon;
    private Drawable errorIcon;

    private int lineWidth;
    /**
     * 图标边缘与外框的距离
     */
    private int iconPadding;
    /**
     * 点之间的间距与点边长的比例
     */
    private float spacingRatio;
    /**
     * 每行（列）的点数
     */
    private int gridSize;
    private List<Dot> dots;

    /**
     * Dot indices in selection order, created on the first selection. It is non-null whenever
     * state is not IDLE, because handleDown selects a dot as it enters DRAWING.
     */
    private List<Integer> selected;
    private
    @StateMarker
    int state = STATE_IDLE;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Latest finger position, used for the trailing line segment; null ends that segment.
     */
    private Point lastTouch;
    private Path linePath = new Path();
    /**
     * Union of all dot circles, rebuilt with the layout and used as the clip in onDraw.
     */
    private Path circlesPath = new Path();
    private VerifyCallback callback;

    public LockPwdView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public LockPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public LockPwdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LockPwdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {

        // Canvas.clipPath is not hardware accelerated before API 18, so on API 14 to 17 the view
        // draws in software for the clip in onDraw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final Resources.Theme theme = context.getTheme();
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.LockPwdView, 0, 0);
        normalColor = array.getColor(R.styleable.LockPwdView_normalColor,
                ContextCompat.getColor(context, R.color.lockNormalColor));
        activeColor = array.getColor(R.styleable.LockPwdView_activeColor,
                ContextCompat.getColor(context, R.color.lockActiveColor));
        errorColor = array.getColor(R.styleable.LockPwdView_errorColor,
                ContextCompat.getColor(context, R.color.lockErrorColor));
        normalIcon = array.getDrawable(R.styleable.LockPwdView_normalIcon);
        errorIcon = array.getDrawable(R.styleable.LockPwdView_errorIcon);

        if (normalIcon == null) {
            normalIcon = ContextCompat.getDrawable(context, R.drawable.bg_lock_nor);
        }
        if (errorIcon == null) {
            errorIcon = ContextCompat.getDrawable(context, R.drawable.bg_lock_err);
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lineWidth = array.getDimensionPixelOffset(R.styleable.LockPwdView_lineWidth, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        int defaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, dm);
        iconPadding = array.getDimensionPixelSize(R.styleable.LockPwdView_iconPadding, defaultPadding);

        gridSize = array.getInteger(R.styleable.LockPwdView_gridSize, 3);
        // Clamped to 3..10, so 2 becomes 3 and 12 becomes 10.
        gridSize = Math.max(3, Math.min(gridSize, 10));
        spacingRatio = array.getFloat(R.styleable.LockPwdView_spacingRatio, 0.6F);
        dots = new ArrayList<>(gridSize * gridSize);

        array.recycle();
    }

    /**
     * @param callback 校验密码回调
     */
    public void setPwdCallback(VerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The dot side is chosen so that gridSize dots plus gridSize + 1 gaps of spacingRatio *
        // side fill the shorter side. For 600x600 with 3 dots and 0.6, this gives 600 / 5.4, about
        // 111, with gaps of about 66.
        float size = Math.min(w, h) / (gridSize * 1f + spacingRatio * (gridSize + 1));
        int paddingX, paddingY;
        // Along the longer side, the leftover space is split evenly into gridSize + 1 gaps; a
        // square view takes the else branch.
        if (w > h) {
            paddingX = (int) ((w - gridSize * size) / (gridSize + 1));
            paddingY = (int) (spacingRatio * size);
        } else {
            paddingX = (int) (spacingRatio * size);
            paddingY = (int) ((h - gridSize * size) / (gridSize + 1));
        }

        dots.clear();
        circlesPath.reset();
        final int dotSize = (int) size;
        final int count = gridSize * gridSize;
        for (int i = 0; i < count; i++) {
            int row = i / gridSize;
            int col = i % gridSize;
            // Dot i sits in row i / gridSize and column i % gridSize, matching the row-major
            // numbering that the password uses.
            Dot dot = new Dot(
                    col * dotSize + (col + 1) * paddingX,
                    row * dotSize + (row + 1) * paddingY,
                    dotSize,
                    i);
            dots.add(dot);
            circlesPath.addCircle(dot.centerX(), dot.centerY(), dot.radius(), Path.Direction.CCW);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        for (Dot dot : dots) {
            drawDot(dot, canvas);
        }
        // DIFFERENCE leaves everything outside the circles, so lines stop at each
        // dot's edge. The dots are drawn before the clip.
        canvas.clipPath(circlesPath, Region.Op.DIFFERENCE);
        drawLines(canvas);
    }


    /**
     * Returns to idle by clearing each dot's selection, the selected list and the trailing point,
     * then repaints; called on ACTION_CANCEL, on each new touch and by the delayed reset.
     */
    public void reset() {
        state = STATE_IDLE;
        lastTouch = null;
        for (Dot dot : dots) {
            dot.state = 0;
        }
        if (selected != null) {
            selected.clear();
        }
        invalidate();
    }

    private void drawDot(Dot dot, Canvas canvas) {
        int color;
        Drawable icon;
        // Unselected dots keep the normal colour even in the error state.
        if (dot.state == 0) {
            color = normalColor;
            icon = null;
        } else if (state == STATE_ERROR) {
            color = errorColor;
            icon = errorIcon;
        } else {
            color = activeColor;
            icon = normalIcon;
        }
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        float cx = (dot.left + dot.right) * 0.5f;
        float cy = (dot.top + dot.bottom) * 0.5f;
        canvas.drawCircle(cx, cy, dot.radius(), paint);
        if (icon != null) {
            // The icon is inset by iconPadding on every side of the dot's square.
            icon.setBounds(
                    dot.left + iconPadding,
                    dot.top + iconPadding,
                    dot.right - iconPadding,
                    dot.bottom - iconPadding);
            icon.draw(canvas);
        }
    }

    private void drawLines(Canvas canvas) {
        // Nothing is joined while idle; in any other state, selected is non-null.
        if (state == STATE_IDLE)
            return;
        int lineColor = (state == STATE_DRAWING)
                ? activeColor : errorColor;

        linePath.reset();
        final int count = selected.size();
        for (int i = 0; i < count; i++) {
            Dot dot = dots.get(selected.get(i));
            if (i == 0) {
                linePath.moveTo(dot.centerX(), dot.centerY());
            } else {
                linePath.lineTo(dot.centerX(), dot.centerY());
            }
        }
        // While the finger is down the path continues to it; once handleUp clears lastTouch, only
        // dot-to-dot segments remain.
        if (lastTouch != null) {
            linePath.lineTo(lastTouch.x, lastTouch.y);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineColor);
        canvas.drawPath(linePath, paint);
    }

    /**
     * The selection [0, 4, 8] becomes "1-5-9"; no selection gives the empty string.
     */
    private String getLockPwd() {
        String pwd = "";
        if (selected != null && selected.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (Integer index : selected) {
                if (sb.length() != 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(index + 1);
            }
            pwd = sb.toString();
        }
        return pwd;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending reset, so it does not run against a detached view.
        removeCallbacks(resetRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // A disabled view declines the gesture, so it receives none of the gesture's later events.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handled = handleDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handled = handleMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handled = handleUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is cleared at once, without verifying.
                reset();
                handled = true;
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    private boolean handleUp() {
        lastTouch = null;
        if (state == STATE_DRAWING) {
            // Only a callback that returns false switches the view to ERROR; with no callback, the
            // pattern keeps the active colour until the reset.
            if (callback != null && !callback.verify(selected == null ? 0 : selected.size(), SEPARATOR, getLockPwd())) {
                state = STATE_ERROR;
            }
            // Scheduled whether or not verification passed.
            postDelayed(resetRunnable, RESET_DELAY_MS);
        }
        invalidate();
        return true;
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public boolean handleDown(MotionEvent e) {
        // Any new touch first clears the previous pattern, even a touch that misses every dot.
        reset();
        lastTouch = new Point((int) e.getX(), (int) e.getY());
        final int hitIndex = hitTestDot(lastTouch.x, lastTouch.y);
        // Returning false for ACTION_DOWN means this view gets no more events from the gesture, so
        // a pattern must begin on a dot.
        if (hitIndex == -1)
            return false;
        state = STATE_DRAWING;
        // Cancels the reset still pending from the previous pattern, so it cannot wipe this one.
        removeCallbacks(resetRunnable);
        selectDot(hitIndex);
        invalidate();
        return true;
    }

    private boolean handleMove(MotionEvent e) {
        // lastTouch is null after an up, so moves that arrive without a fresh down change nothing.
        if (lastTouch != null) {
            lastTouch.set((int) e.getX(), (int) e.getY());
            final int hitIndex = hitTestDot(lastTouch.x, lastTouch.y);
            // Only the dot under the finger is added; dots that the line passes over between two
            // hits are not.
            selectDot(hitIndex);
            invalidate();
        }
        return true;
    }

    private void selectDot(int hitIndex) {
        if (hitIndex == -1) {
            return;
        }
        if (selected == null) {
            selected = new ArrayList<>();
        }
        // A dot already in the pattern is ignored, so each index appears at most once.
        if (!selected.contains(hitIndex)) {
            selected.add(hitIndex);
            dots.get(hitIndex).state = 1;
        }
    }

    /**
     * Picks one candidate by splitting the view into an even gridSize x gridSize cell grid, then
     * accepts it only if the point lies inside that dot's square. At 600x600 with 3x3, dotSize 111
     * and gaps of 66, the point (350, 120) gives column 1050 / 600 = 1, row 0, index 1. That dot
     * spans x 243..354 and y 66..177, so it hits. The point (650, 120) gives column 3, which wraps
     * to index 3, but it fails the square test.
     */
    private int hitTestDot(int x, int y) {
        int hitIndex = gridSize * x / getWidth()
                + gridSize * y / getHeight() * gridSize;
        if (hitIndex < 0 || hitIndex >= dots.size()) {
            return -1;
        }

        Dot detecting = dots.get(hitIndex);
        return (x >= detecting.left && x <= detecting.right
                && y >= detecting.top && y <= detecting.bottom)
                ? hitIndex : -1;
    }

    private static class Dot {
        final int index;
        final int left;
        final int top;
        final int right;
        final int bottom;

        // 0 未选中，1 已选中
        int state = 0;

        /**
         * A square of side size with its top-left corner at (left, top).
         */
        public Dot(int left, int top, int size, int index) {
            this.left = left;
            this.top = top;
            this.right = left + size;
            this.bottom = top + size;
            this.index = index;
        }

        int centerX() {
            return (left + right) >> 1;
        }

        int centerY() {
            return (top + bottom) >> 1;
        }

        /**
         * Half the side, truncated; for example, 111 gives 55.
         */
        int radius() {
            return (right - left) >> 1;
        }

    }

    /**
     * Called once per completed pattern from handleUp on the UI thread; returning false shows the
     * pattern in the error colour until the delayed reset.
     */
    public interface VerifyCallback {
        /**
         * 通过回调该函数
         * @param count 选中的点数，可以校验长度
         * @param separator 点之间的分隔符
         * @param pwd   整个图形的密码，点从1开始编号，编号按行从左到右，从上到下
         * @return 校验结果
         */
        boolean verify(int count, String separator, String pwd);
    }
}
