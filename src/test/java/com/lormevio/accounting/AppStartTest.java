/*
 * Checks the cold start under Robolectric with native graphics. The application object must be the
 * app's own class and the current user must be an unregistered guest. The launcher activity named
 * by the package manager is then built and taken through setup. The test polls until the account
 * list has three rows, lets the remaining work settle, and checks the three default account names
 * and a zero total.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.JZApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the app as Android does: the manifest's application, then its launcher activity. Writes
 * target/screenshots/start.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsTheGuestsAccountsOnTheFundPage() throws Exception {
        // Holds only if Robolectric created the application class declared in the manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof JZApp);
        // A fresh start has only the guest user, whose accounts the list should show.
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the launch intent rather than being named in the test, so
        // the test follows whatever the manifest marks as launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final ViewGroup list = activity.findViewById(R.id.account_list);
        // The accounts load off the main thread. The first child of the list is the container
        // whose rows are counted, and the wait fails after ten seconds.
        TestUtil.waitFor(() -> ((ViewGroup) list.getChildAt(0)).getChildCount() == 3);
        // Lets late main-thread updates, such as the header total, run before the screenshot and
        // the text reads.
        TestUtil.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("screenshot: " + TestUtil.screenshot(root, "start").getAbsolutePath());
        List<String> texts = TestUtil.visibleTexts(root);
        System.out.println("visible texts: " + texts);
        assertTrue(texts.contains("现金"));
        assertTrue(texts.contains("储蓄卡"));
        assertTrue(texts.contains("信用卡"));
        // With only the empty default accounts, the header total shows zero formatted to two
        // decimals.
        assertEquals("0.00", ((android.widget.TextView) activity.findViewById(R.id.head_money)).getText().toString());
    }
}
