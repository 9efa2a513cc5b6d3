/*
 * Draws a donut chart: each PieSlice in slices becomes a coloured arc of 360 * ratio degrees, laid
 * end to end clockwise from startAngle. Slices that have an icon also get a leader line, a circled
 * icon and a rounded percentage outside the ring. A single progress value from 0 to 720 drives
 * everything: draw sweeps the arcs over the first 360 and, once the ring is complete, plays each
 * label's reveal over 360 to 720. startAnimation runs a 700 ms linear ValueAnimator over that
 * range and gives its updates to PieAnimUpdateListener, while setAnimProgress sets the value and
 * repaints. Label geometry is computed lazily by layoutSlice on the first full-ring frame and
 * cached in each slice.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundRecord;
import com.lormevio.accounting.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FundFormPieView extends View {

    private static final int DEFAULT_LABEL_GAP = 11;
    private static final int DEFAULT_LABEL_SIZE = 12;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF bounds = new RectF();
    /**
     * 标签图标的直径
     */
    private int iconSize;
    private int labelTextSize;
    private int iconInset;
    private int labelColor;
    int emptyRingColor;
    /**
     * Fraction of the smaller view side at which the ring's outer edge sits; draw centres the
     * stroke half a ring width inside it.
     */
    private float radiusRatio;
    /**
     * Ring thickness as a fraction of the smaller view side.
     */
    private float strokeRatio;
    /**
     * Degrees where the first arc begins; Canvas measures angles clockwise from the positive x
     * axis, so 30 is just below three o'clock.
     */
    private float startAngle = 30;
    /**
     * Animation position: 0 to 360 sweeps the arcs, 360 to 720 reveals the labels, and 0 or less
     * on a sized view draws nothing.
     */
    float progress = 0;
    /**
     * Half-diagonal of the box around the text "12%", used as the clearance between an icon and
     * its percentage text.
     */
    private float labelRadius;

    Logger logger = new Logger("FundFormPieView");
    /**
     * Drawn in list order, each arc starting where the previous one ended.
     */
    ArrayList<PieSlice> slices = new ArrayList<>();
    ValueAnimator sweepAnimator;
    /**
     * Scratch rectangle reused by scaleRect on every label frame, so draw does not allocate.
     */
    Rect tempRect = new Rect();


    public FundFormPieView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public FundFormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public FundFormPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FundFormPieView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FundFormPieView);
        iconSize = array.getDimensionPixelSize(0, 50);
        labelTextSize = array.getDimensionPixelSize(1, 20);
        iconInset = array.getDimensionPixelOffset(3, 10);
        labelColor = array.getColor(2, Color.BLACK);
        radiusRatio = array.getFloat(4, 0.27868852F);
        strokeRatio = array.getFloat(5, 0.13278688F);
        // With the default of 100 and no animation, the arcs share 100 degrees: a slice with ratio
        // 0.5 draws 50 degrees, and no labels appear.
        progress = array.getFloat(6, 100);
        array.recycle();

        // Colour of the placeholder ring drawn when the view has no size.
        emptyRingColor = ContextCompat.getColor(context, R.color.text_second);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(labelTextSize);
        // "12%" at labelTextSize is measured as the sample width for every percentage;
        // halfTextHeight comes from integer division, so a 21 px text size gives 10.
        float halfTextWidth = paint.measureText("12%") / 2;
        float halfTextHeight = labelTextSize / 2;
        // Example: a 30 px wide sample at a 20 px size gives sqrt(15 * 15 + 10 * 10), about 18 px.
        labelRadius = (float) Math.sqrt(halfTextWidth * halfTextWidth + halfTextHeight * halfTextHeight);
    }

    /**
     * A null or empty list clears the slices at once and repaints through postInvalidate, which
     * may be called off the UI thread; otherwise the records are handed to loadSlices.
     */
    public void setData(List<FundRecord> data, boolean needAnimate) {
        if (data == null || data.size() == 0) {
            slices.clear();
            postInvalidate();
        } else {
            // Copied to an array to fit the varargs parameter of loadSlices.
            FundRecord[] array = data.toArray(new FundRecord[data.size()]);
            loadSlices(needAnimate, array);
        }
    }

    private void loadSlices(final boolean needAnimate, FundRecord... data) {
        // Pairs a PieSliceLoader over this view and the records with a PieSliceSubscriber that
        // receives needAnimate; slices is not touched directly here.
        c.b_2.a(new PieSliceLoader(this, data))
                .a(c.a.b.a_2.a())
                .d(c.i.h.d())
                .b(new PieSliceSubscriber(this, needAnimate));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        //先搞一个圆环。
        int outDiameter = Math.min(getWidth(), getHeight());
        // For a 300x200 view with the default ratios: outDiameter is 200 and ringWidth is about
        // 26.6. outRadius is then about 55.7 - 13.3 = 42.5, so the stroke's outer edge lands at
        // 200 * radiusRatio.
        float ringWidth = outDiameter * strokeRatio;   //圆环宽度
        float outRadius = outDiameter * radiusRatio - ringWidth / 2;  //圆环所在圆的半径
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        //尺寸无效时，画一个灰色的圆环。
        if (getWidth() <= 0 || getHeight() <= 0) {
            // Reached only when the width or height is zero or less, so this placeholder ring is
            // computed from that size.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(emptyRingColor);
            paint.setStrokeWidth(ringWidth);
            canvas.drawCircle(centerX, centerY, outRadius, paint);
        } else if (!(progress <= 0)) {
            // Square of side 2 * outRadius centred in the view; drawArc strokes along this oval,
            // so the centre line of the ring has radius outRadius.
            bounds.set(centerX - outRadius, centerY - outRadius, centerX + outRadius, centerY + outRadius);
            float start = startAngle;
            // Beyond 360 the arcs stay at full size while the label phase runs.
            float sweepAnimProgress = Math.min(360, progress);  //最大绘制完一个圆
            final int count = slices.size();
            for (int i = 0; i < count; i++) {
                PieSlice slice = slices.get(i);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(slice.color);
                paint.setStrokeWidth(ringWidth);
                //图形绘制开始了
                float sweepAngle = sweepAnimProgress * slice.ratio;
                // A zero-ratio slice draws no arc, but it still reaches the label step if it has
                // an icon.
                if (sweepAngle > 0) {
                    // One extra degree makes each arc run into the next, closing the antialiased
                    // seam between neighbours.
                    canvas.drawArc(bounds, start, sweepAngle + 1, false, paint);
                }

                //动画绘制已经超过了一次，开始绘制标签
                if (sweepAnimProgress >= 360 && slice.icon != null) {
                    //生成标签
                    if (slice.labelBounds == null) {
                        // The radius passed is the ring's outer edge, where leader lines start;
                        // the angle is the middle of this slice's arc.
                        layoutSlice(start + sweepAngle / 2, bounds.centerX(), bounds.centerY(), bounds.width() / 2 + ringWidth / 2, i);
                    }
                    // Maps progress 360..720 to 0..1 for the label reveal; drawSlice draws nothing
                    // for a slice whose labelBounds is still null.
                    drawSlice(canvas, paint, slice, (progress - 360) / 360);
                }
                start += sweepAngle;
            }
        }
    }

    /**
     * Restarts from zero. The animator and its PieAnimUpdateListener are built once and reused,
     * and a running animator is ended before start so that it begins again from 0.
     */
    public void startAnimation() {
        progress = 0f;
        if (sweepAnimator == null) {
            // Keyframes 0, 360 and 720 with a linear interpolator give the arc sweep and the label
            // reveal 350 ms each.
            sweepAnimator = ValueAnimator.ofFloat(0.0f, 360f, 720f).setDuration(700);
            sweepAnimator.setInterpolator(new LinearInterpolator());
            sweepAnimator.addUpdateListener(new PieAnimUpdateListener(this));
        } else {
            sweepAnimator.end();
        }

        sweepAnimator.start();
        postInvalidate();
    }

    /**
     * Sets progress to 720, the state in which every arc and label is fully drawn.
     */
    public void finishAnimation() {
        if (sweepAnimator != null && sweepAnimator.isRunning()) {
            sweepAnimator.end();
        }
        this.progress = 720f;
    }

    public void setAnimProgress(@FloatRange(from = 0, to = 720) float progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // cancel stops the animator without jumping to its final value, unlike end.
        if (sweepAnimator != null && sweepAnimator.isRunning()) {
            sweepAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs in two phases over progress 0..1. Up to 0.5 the leader line grows from startPoint
     * toward endPoint. After that the full line stays, the icon and its outline circle grow from
     * the centre of labelBounds, and the percentage fades in.
     */
    private void drawSlice(Canvas canvas, Paint paint, PieSlice slice, float progress) {
        if (slice.labelBounds != null) {
            //线的初始颜色与扇形图颜色一致。
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(slice.color);
            paint.setStrokeWidth(1);
            if (progress <= 0.5) {
                //第一个阶段线一点点画出来
                float angleProgress = progress * 2;
                //画线
                float endX = slice.startPoint.x + (slice.endPoint.x - slice.startPoint.x) * angleProgress;
                float endY = slice.startPoint.y + (slice.endPoint.y - slice.startPoint.y) * angleProgress;
                canvas.drawLine(slice.startPoint.x, slice.startPoint.y, endX, endY, paint);
            } else {  //大于0.5的时候
                // Rescales 0.5..1 to 0..1; for example, progress 0.75 gives 0.5.
                float labelProgress = (progress - 0.5f) * 2;
                Rect targetRect = scaleRect(slice.labelBounds, tempRect, labelProgress);
                int targetWidth = targetRect.width();
                // The icon's inset grows with the frame, so the drawable stays inside its circle
                // as both scale.
                int targetInset = (int) (iconInset * labelProgress);
                // Bottom is top plus width, which keeps the icon bounds square.
                slice.icon.setBounds(targetRect.left + targetInset, targetRect.top + targetInset, targetRect.right - targetInset, targetRect.top + targetWidth - targetInset);
                slice.icon.draw(canvas);  //画图标
                // Outline drawn in the slice colour with the 1 px stroke set above.
                canvas.drawCircle(targetRect.centerX(), targetRect.centerY(), targetWidth / 2, paint);  //画背景颜色的圈圈
                //画线
                canvas.drawLine(slice.startPoint.x, slice.startPoint.y, slice.endPoint.x, slice.endPoint.y, paint);
                //画百分比
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(labelColor);
                // Text alpha rises with labelProgress and is reset to 255 afterwards, because the
                // same Paint draws the arcs.
                paint.setAlpha((int) (255 * labelProgress));
                paint.setTextSize(labelTextSize);
                // Rounds half up to a whole percent: ratio 0.125 gives 12.5 + 0.5 = 13, printed as
                // "13%". The text is centred horizontally on labelPoint by the CENTER alignment
                // set in initAttrs.
                canvas.drawText(((int) (slice.ratio * 100 + 0.5f)) + "%", slice.labelPoint.x, slice.labelPoint.y, paint);
                paint.setAlpha(255);
            }
        }
    }

    /**
     * Resizes dst about the centre of src and returns it; each side is truncated before halving,
     * so a 50 px side at 0.5 gives 25 >> 1 = 12 and a 24 px result.
     */
    private Rect scaleRect(Rect src, Rect dst, float progress) {
        final int cx = src.centerX();
        final int cy = src.centerY();

        final int halfWidth = ((int) (src.width() * progress)) >> 1;
        final int halfHeight = ((int) (src.height() * progress)) >> 1;

        dst.set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
        return dst;
    }

    /**
     * Builds a slice's cached label geometry along the ray at angle (in degrees) from (cx, cy).
     * startPoint sits on the ring edge at radius, the icon centre at radius plus three icon radii,
     * and endPoint one icon diameter past radius, on the icon's near edge. The text centre lies
     * past the icon's far edge by labelRadius. With radius 100 and iconSize 50, the line runs from
     * 100 to 150, the icon spans 150 to 200, and the text centre is at 200 + labelRadius.
     */
    private void layoutSlice(float angle, float cx, float cy, float radius, int i) {
        PieSlice slice = slices.get(i);
        PieSlice previous;
        Rect previousLabelRect;
        // Only the slice just before is checked, and only when it has an icon; in that case draw
        // has already laid it out earlier in this loop or on a past frame.
        if (i > 0 && (previous = slices.get(i - 1)).icon != null) {
            previousLabelRect = previous.labelBounds;
        } else {
            previousLabelRect = null;
        }

        double rad = Math.toRadians(angle);
        //起点
        final int startX = (int) (cx + radius * Math.cos(rad));
        final int startY = (int) (cy + radius * Math.sin(rad));
        slice.startPoint = new Point(startX, startY);

        // Half the icon diameter.
        final int iconRadius = iconSize / 2;
        float itemDistance = radius + iconRadius * 3;
        // From here on, radius is the distance at which the leader line ends.
        radius += iconSize;

        final float labelDistance = iconRadius + itemDistance + labelRadius;
        //标签图标中心
        int endX = (int) (cx + itemDistance * Math.cos(rad));
        int endY = (int) (cy + itemDistance * Math.sin(rad));
        // On overlap, the angle is taken from the previous icon's centre, on either half of the
        // ring, and advanced by 2*asin(r/d). That is the angle a chord of one icon diameter spans
        // at distance d. startPoint keeps the old angle, so the line bends toward the moved icon.
        if (previousLabelRect != null && isPointInCircle(endX, endY, previousLabelRect)) {
            //和前一个交叉，那么需要调整角度.
            double newRad = Math.atan2(previousLabelRect.centerY() - cy, previousLabelRect.centerX() - cx);
            // With iconRadius 25 and itemDistance 175, 2 * asin(25 / 175) is about 0.287 rad,
            // roughly 16.4 degrees; the chord at that angle is 2 * 175 * sin(0.143), about 50 px,
            // one icon diameter.
            newRad += 2 * Math.asin(iconRadius / itemDistance);
            rad = newRad;
            //根据rad调整角度之后，再次计算图标中心
            endX = (int) (cx + itemDistance * Math.cos(rad));
            endY = (int) (cy + itemDistance * Math.sin(rad));
        }

        // endPoint, labelBounds and labelPoint all use the angle as it stands after any shift, so
        // they may differ from startPoint's angle.
        slice.endPoint = new Point(
                (int) (cx + radius * Math.cos(rad)),
                (int) (cy + radius * Math.sin(rad)));

        //标签图标所在的区域
        slice.labelBounds = new Rect(
                endX - iconRadius, endY - iconRadius,
                endX + iconRadius, endY + iconRadius);

        //百分比文字的位置
        slice.labelPoint = new Point(
                (int) (cx + labelDistance * Math.cos(rad)),
                (int) (cy + labelDistance * Math.sin(rad)) + labelTextSize / 2);
    }

    /**
     * Uses the rect's full width as the distance limit, so it is true when the point is closer to
     * the rect's centre than one diameter, which is when two circles of that size overlap. A point
     * at exactly that distance counts as clear.
     */
    private boolean isPointInCircle(int pX, int pY, Rect circleRect) {
        final int cPx = circleRect.centerX();
        final int cPy = circleRect.centerY();
        final int cR = circleRect.width();
        return (pX - cPx) * (pX - cPx) + (pY - cPy) * (pY - cPy) < cR * cR;
    }


    /**
     * 扇形图的一块，包含颜色，比例，图标。
     */
    static class PieSlice {
        final int color;
        /**
         * A slice without an icon gets an arc but no line, icon or percentage.
         */
        final Drawable icon;
        /**
         * Share of the full circle; the arc sweeps 360 * ratio at full progress.
         */
        final float ratio;
        /**
         * Null until layoutSlice runs; draw treats null as the cue to lay the slice out.
         */
        private Rect labelBounds;   //标签所在的区域
        private Point startPoint;   //开始点
        private Point labelPoint;   //标签锚点
        private Point endPoint; //结束点

        public PieSlice(int color, float ratio, Drawable icon) {
            this.color = color;
            this.ratio = ratio;
            this.icon = icon;
        }
    }


}
