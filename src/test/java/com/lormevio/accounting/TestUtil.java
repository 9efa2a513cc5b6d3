/*
 * Helpers for Robolectric tests. waitFor and settle alternate between running the main looper's
 * queued tasks and sleeping briefly in real time, so work on background threads can post its
 * results back and have them processed. visibleTexts walks a view tree depth-first and collects
 * its non-empty texts, and screenshot renders a view into a PNG under target/screenshots.
 */
package com.lormevio.accounting;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Waits on the main looper for background work, and reads what a screen shows. */
public class TestUtil {

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The condition is checked after each idle, so a condition that is
        // already true returns after one idle with no sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper so far, including results posted by
            // background work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // Exceptions thrown by the condition are not caught and end the wait at once.
                throw new AssertionError("timed out waiting");
            }
            // The real sleep gives background threads time to finish and post to the main looper.
            Thread.sleep(20);
        }
    }

    /** Lets queued background work and its main-thread results finish. */
    public static void settle() throws Exception {
        // A fixed ten rounds of idling and a 30 ms sleep, about 300 ms in total, with no condition
        // checked; work that takes longer is not waited for.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view ends the walk for its whole subtree, because its children are
        // never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected in pre-order, so a parent's text comes before its children's, and
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(View view, String name) throws Exception {
        // createBitmap rejects a zero width or height, so each side is at least 1 pixel, and a
        // view that was never laid out gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run.
        File file = new File("target/screenshots/" + name + ".png");
        // Creates the screenshots folder on first use; a folder that already exists is left as it
        // is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
