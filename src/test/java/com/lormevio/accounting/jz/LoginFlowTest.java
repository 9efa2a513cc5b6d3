/*
 * Robolectric tests that drive the login and mobile-binding screens through their views. They run
 * against a JzStubServer on port 18080, loaded from stubs/accounts.txt, and read the captcha text
 * and the last SMS code back from it. Helpers fill the fields and click, while waitForToast and
 * started poll through TestUtil.waitFor for the outcome. setup keeps the last activity's
 * controller for tearDown to destroy, and tearDown also handles LoginFlow's static captcha dialog.
 * The server is stopped in tearDown only if a test has not already stopped and cleared it.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestUtil;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.PrefsUtils;
import com.lormevio.stub.JzStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 7: login, SMS code behind an image captcha, binding a mobile; each from its screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFlowTest {

    /**
     * A test that stops the server sets this to null, so tearDown does not stop it again.
     */
    private JzStubServer stub;
    private Application app;
    /**
     * Only the most recent controller is kept, so a test must destroy an earlier activity itself.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        stub = JzStubServer.start(18080, new File("stubs/accounts.txt"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        // LoginFlow.imgCodeDialog is static state shared across tests, so dismissImgCodeDialog is
        // called after each one.
        LoginFlow.dismissImgCodeDialog();
        if (stub != null) stub.stop();
    }

    @Test
    public void loginShowsErrorsThenSavesTheUserAndEntersMainPage() throws Exception {
        // The user id before any login; the wrong-password attempt must leave it unchanged.
        String guestId = JZApp.getCurrentUserId();
        LoginsActivity activity = setup(LoginsActivity.class);
        // With the server stopped the login fails, and only the toast's prefix is fixed, so it is
        // matched with startsWith.
        stub.stop();
        stub = null;
        login(activity, "13800138000", "pass1234");
        waitForToast("登录失败,result=", true);

        // A new server on the same port and file serves the later logins.
        stub = JzStubServer.start(18080, new File("stubs/accounts.txt"));
        login(activity, "13800138000", "wrong");
        waitForToast("手机号或密码错误", false);
        assertEquals(guestId, JZApp.getCurrentUserId());

        login(activity, "13800138000", "pass1234");
        Intent main = started(MainActivity.class);
        // MainActivity is started with a true boolean extra keyed by LoginsActivity's class name.
        assertTrue(main.getBooleanExtra(LoginsActivity.class.getName(), false));
        assertEquals("u-1001", JZApp.getCurrentUserId());
        // After login the app id and token are stored, along with the user id and the last-login
        // keys, and the user row is saved as registered with its nickname.
        assertNotNull(PrefsUtils.getString(app, "appId"));
        assertNotNull(PrefsUtils.getString(app, "accessToken"));
        User saved = DBHelper.getInstance(app).getUserDao().queryForId("u-1001");
        assertTrue(saved.isUserRegistered());
        assertEquals("小明", saved.getNickName());
        assertEquals("u-1001", PrefsUtils.getString(app, "userId"));
        assertEquals("u-1001", PrefsUtils.getString(app, "SP_LAST_LOGIN_ID"));
        assertEquals("mobile", PrefsUtils.getString(app, "SP_LAST_LOGIN_TYPE"));
        assertEquals("13800138000", PrefsUtils.getString(app, "SP_LAST_LOGIN_NUMBER"));
    }

    @Test
    public void accountWithoutMobileBindsOneThenEntersMainPage() throws Exception {
        // u-1003 is typed into the mobile field; this account has no mobile, so login goes to
        // CheckBphoneActivity with SP_BIND_JUMP set.
        login(setup(LoginsActivity.class), "u-1003", "nomobile1");
        started(CheckBphoneActivity.class);
        assertTrue(PrefsUtils.getBoolean(app, "SP_BIND_JUMP", false));
        assertEquals("u-1003", JZApp.getCurrentUserId());

        // The login activity is destroyed first, because setup replaces controller and tearDown
        // would destroy only the binding screen.
        controller.destroy();
        CheckBphoneActivity bind = setup(CheckBphoneActivity.class);
        // Binding with a real code ends on MainActivity, clears SP_BIND_JUMP and stores the number
        // on u-1003.
        bind(bind, "13700137000", getSmsCode(bind, "13700137000"));
        started(MainActivity.class);
        assertFalse(PrefsUtils.getBoolean(app, "SP_BIND_JUMP", false));
        assertEquals("13700137000", DBHelper.getInstance(app).getUserDao().queryForId("u-1003").getMobileNo());
    }

    @Test
    public void getCodeAsksForTheCaptchaThenCountsDown() throws Exception {
        CheckBphoneActivity activity = setup(CheckBphoneActivity.class);
        String mobile = "13600136000";
        ((EditText) activity.findViewById(R.id.et_mobile)).setText(mobile);
        activity.findViewById(R.id.tv_get_code).performClick();
        TestUtil.waitFor(() -> LoginFlow.imgCodeDialog != null && LoginFlow.imgCodeDialog.isShowing());
        Dialog dialog = LoginFlow.imgCodeDialog;
        Bitmap first = captcha(dialog);

        // Sending with an empty code field only toasts and keeps the dialog.
        dialog.findViewById(R.id.btn_send_code).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_code)).setText("0000");
        dialog.findViewById(R.id.btn_send_code).performClick();
        waitForToast("图片验证码错误", false);
        // A wrong code toasts and loads a new image; the check compares Bitmap references, so any
        // replacement counts.
        TestUtil.waitFor(() -> captcha(dialog) != first);
        assertTrue(dialog.isShowing());
        assertNotNull(stub.captchaText(mobile));

        ((EditText) dialog.findViewById(R.id.et_code)).setText(stub.captchaText(mobile));
        dialog.findViewById(R.id.btn_send_code).performClick();
        TextView getCode = activity.findViewById(R.id.tv_get_code);
        // A right code closes the dialog, starts the countdown label and disables the button, and
        // the server records a six-digit SMS code.
        TestUtil.waitFor(() -> getCode.getText().toString().matches("\\d+s后重新获取"));
        assertFalse(dialog.isShowing());
        assertFalse(getCode.isClickable());
        assertEquals("发送验证码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.lastSmsCode(mobile).matches("\\d{6}"));
    }

    @Test
    public void captchaDialogOpensWithoutAnImageAndAFailedRefreshIsToasted() throws Exception {
        CheckBphoneActivity activity = setup(CheckBphoneActivity.class);
        // Opened with null for the image argument, the dialog still shows; stopping the server
        // then makes the refresh fail with a toast.
        LoginFlow.showImgCodeDialog(activity, null, "13600136000", activity.findViewById(R.id.tv_get_code), activity.findViewById(R.id.et_sms_code));
        TestUtil.waitFor(() -> LoginFlow.imgCodeDialog.isShowing());
        stub.stop();
        stub = null;
        LoginFlow.imgCodeDialog.findViewById(R.id.btn_refresh).performClick();
        waitForToast("请求数据失败!", false);
    }

    @Test
    public void bindWithTheSmsCodeStoresTheMobile() throws Exception {
        String userId = JZApp.getCurrentUserId();
        CheckBphoneActivity activity = setup(CheckBphoneActivity.class);
        String code = getSmsCode(activity, "13500135000");
        // Picks a code that surely differs from the real one: 000001 if the real code is 000000,
        // else 000000.
        bind(activity, "13500135000", code.equals("000000") ? "000001" : "000000");
        waitForToast("短信验证码错误", false);

        bind(activity, "13500135000", code);
        // The right code ends on UserAccountActivity and stores the number on the user who was
        // current before binding, along with the last-login number and type.
        started(UserAccountActivity.class);
        assertEquals("13500135000", DBHelper.getInstance(app).getUserDao().queryForId(userId).getMobileNo());
        assertEquals("13500135000", PrefsUtils.getString(app, "SP_LAST_LOGIN_NUMBER"));
        assertEquals("mobile", PrefsUtils.getString(app, "SP_LAST_LOGIN_TYPE"));
    }

    private <T extends BaseActivity> T setup(Class<T> cls) {
        // setup() runs create, start and resume, and the controller is recorded for tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        controller = c;
        return c.get();
    }

    private static void login(LoginsActivity activity, String mobile, String pwd) {
        ((EditText) activity.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(pwd);
        activity.findViewById(R.id.btn_login).performClick();
    }

    private static void bind(CheckBphoneActivity activity, String mobile, String code) {
        ((EditText) activity.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_sms_code)).setText(code);
        activity.findViewById(R.id.btn_bind).performClick();
    }

    /** Gets an SMS code through the captcha dialog, reading the captcha and the SMS off the stand-in. */
    private String getSmsCode(CheckBphoneActivity activity, String mobile) throws Exception {
        ((EditText) activity.findViewById(R.id.et_mobile)).setText(mobile);
        activity.findViewById(R.id.tv_get_code).performClick();
        TestUtil.waitFor(() -> LoginFlow.imgCodeDialog != null && LoginFlow.imgCodeDialog.isShowing());
        ((EditText) LoginFlow.imgCodeDialog.findViewById(R.id.et_code)).setText(stub.captchaText(mobile));
        LoginFlow.imgCodeDialog.findViewById(R.id.btn_send_code).performClick();
        // Waits until the dialog field is null and an SMS code is recorded for the number, so the
        // code read next is the fresh one.
        TestUtil.waitFor(() -> LoginFlow.imgCodeDialog == null && stub.lastSmsCode(mobile) != null);
        return stub.lastSmsCode(mobile);
    }

    private static Bitmap captcha(Dialog dialog) {
        return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
    }

    private static void waitForToast(String text, boolean prefix) throws Exception {
        TestUtil.waitFor(() -> {
            String toast = ShadowToast.getTextOfLatestToast();
            // prefix selects startsWith for toasts with a varying tail; otherwise the match must
            // be exact.
            return toast != null && (prefix ? toast.startsWith(text) : toast.equals(text));
        });
    }

    /** Waits until the screen is started, skipping others started before it. */
    private Intent started(Class<?> cls) throws Exception {
        // A one-element array lets the lambda hand back the matching intent.
        Intent[] found = new Intent[1];
        TestUtil.waitFor(() -> {
            // Drains started intents in order and drops those of other classes, so later calls
            // cannot see them; if none matches, waitFor tries again.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
