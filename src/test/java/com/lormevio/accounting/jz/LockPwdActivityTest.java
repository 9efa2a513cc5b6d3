/*
 * Robolectric tests of the gesture lock screen, launched through BaseActivity.launchActivity and
 * rebuilt from the intent that call started. draw feeds synthetic touch events through the centres
 * of dots numbered 1 to 9. outline renders the view into a bitmap with native graphics and reads
 * the first dot's outline colour, which tells the normal, error and active states apart.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestUtil;
import com.lormevio.accounting.ui.LockPwdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The gesture lock, started as the login starts it: BaseActivity.launchActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockPwdActivityTest {

    // centres of the dots of a 300 x 300 view: 300 / 5.4 per dot, 0.6 of it per gap
    private static final int[] CENTRES = {60, 148, 236};

    private LockPwdActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        BaseActivity.launchActivity(LockPwdActivity.class, true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPwdActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps whatever extras launchActivity put on it.
        ActivityController<LockPwdActivity> controller = Robolectric.buildActivity(LockPwdActivity.class, intent);
        return controller.setup().get();
    }

    private void draw(LockPwdView view, int... dots) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dots are numbered row by row: dot n sits in column (n − 1) % 3 and row (n − 1) / 3,
            // so 5 maps to (148, 148) and 9 to (236, 236).
            float x = CENTRES[(dots[i] - 1) % 3], y = CENTRES[(dots[i] - 1) / 3];
            // The first dot starts the gesture with a down event and the rest extend it with
            // moves; the up event after the loop ends it.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The colour of the first dot's outline. */
    private int outline(LockPwdView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The sample lies 27 px right of the first centre, just under half the 300 / 5.4 dot size,
        // so it falls on the outline; OR-ing 0xFF000000 forces full alpha so it compares with the
        // colour resources.
        return bitmap.getPixel(CENTRES[0] + 27, CENTRES[0]) | 0xFF000000;
    }

    @Test
    public void closesAtOnceWithoutGesturePassword() {
        // No gesture password is set here, so the screen finishes without any input.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void rightPatternClosesWrongOneShowsErrorUntilReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JZApp.getCurrentUser().getUserExtra().setGesturePwd("1-5-9");
        LockPwdActivity activity = launch();
        LockPwdView view = activity.findViewById(R.id.lock_view);
        // CENTRES assume a 300-pixel view, so the width is checked before drawing.
        assertEquals(300, view.getWidth());

        // 1-2-3 is the top row, not the saved 1-5-9, so the screen stays open and draws the error
        // colour.
        draw(view, 1, 2, 3);
        assertFalse(activity.isFinishing());
        assertEquals(app.getColor(R.color.lockErrorColor), outline(view));
        TestUtil.settle();
        // Advancing the main looper by one second lets the delayed reset run, after which the
        // outline is normal again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(app.getColor(R.color.lockNormalColor), outline(view));

        draw(view, 1, 5, 9);
        assertEquals(app.getColor(R.color.lockActiveColor), outline(view));
        assertTrue(activity.isFinishing());
    }
}
