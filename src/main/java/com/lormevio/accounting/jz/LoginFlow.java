/*
 * Runs phone-number sign-in for an activity: it requests SMS codes, falls back to an image
 * captcha, logs in with a password, sets up the user after login and binds a mobile number.
 * sendSmsCode calls the server. A code-2 reply makes showImgCodeDialog open a captcha dialog whose
 * buttons call refreshImgCode or resend through sendSmsCode, and a code-1 reply starts
 * startCountdown. loginWithPassword signs the credentials and sends them with putDeviceInfo
 * fields, then onLoginSuccess stores the tokens and hands off to updateUserAndEnter, which reloads
 * the user, starts sync and opens the next screen. The static imgCodeDialog, wakeLock and bizCode
 * are shared by every call, so one captcha dialog and one countdown wake lock are tracked at a
 * time.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.SyncStateEvent;
import com.lormevio.accounting.event.UserChangedEvent2;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.utils.Base64Utils;
import com.lormevio.accounting.utils.DataResult;
import com.lormevio.accounting.utils.JZToast;
import com.lormevio.accounting.utils.DisplayUtils;
import com.lormevio.accounting.utils.StatisticsUtils;
import com.lormevio.accounting.utils.PrefsUtils;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ImgCodeData;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.push.utils.PushIdUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoginFlow {

    /**
     * Set by startCountdown and held while the resend countdown runs; the countdown's onComplete
     * and onError, and dismissImgCodeDialog, release it and reset it to null.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * The one captcha dialog shared across calls: showImgCodeDialog replaces it, refreshImgCode
     * updates its views in place, and startCountdown and dismissImgCodeDialog clear it.
     */
    public static Dialog imgCodeDialog;

    /**
     * Sent with every sendSmsCode request; it is public and mutable, and the captcha dialog's
     * dismiss listener sets it back to "13".
     */
    public static String bizCode = "13";
    private static final String merchantId = "<MERCHANT_ACCT_ID>";
    private static final String signKey = "<SIGN_KEY>";
    private static final String mobileNoKey = "mobileNo";
    private static final String pwdKey = "pwd";
    private static final String merchantAcctIdKey = "merchantacctId";
    private static final String signTypeKey = "signType";
    private static final String signTypeValue = "1";
    private static final String sourceKey = "source";
    private static final String signMsgKey = "signMsg";
    private static final String cuserIdKey = "cuserid";

    public static void sendSmsCode(final BaseActivity activity, final String phoneNum, @Nullable final String imgCode, final TextView tvWaiter, final EditText etCode) {
        // The phone number and this timestamp are hashed with a fixed salt, and the same time
        // value is sent beside the sign, so the signature is bound to this request moment.
        long time = System.currentTimeMillis();
        String sign = DisplayUtils.md5(phoneNum + time + "<SMS_SIGN_SALT>", false);
        JZApp.getJzNetApi().sendSmsCode(phoneNum, bizCode, "0", time, sign, imgCode).compose(JZApp.workerSIOThreadChange()).subscribe(new SingleObserver<ApiResponse<ImgCodeData>>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Registering the disposable ties the request to the activity; loading shown here
                // is hidden at the end of handleImgCodeResponse or in onError.
                activity.addDisposable(d);
                activity.showLoading();
            }

            @Override
            public void onSuccess(ApiResponse<ImgCodeData> imgCodeDataApiResponse) {
                handleImgCodeResponse(imgCodeDataApiResponse);
            }

            public void handleImgCodeResponse(ApiResponse<ImgCodeData> response) {
                // Code 1 means the SMS went out, code 2 makes the user enter an image code whose
                // Base64 image comes in the result, and any other code shows the server
                // description.
                if (response.getCode() == 1) {
                    StatisticsUtils.onEvent(activity, "register_img_success", "注册-图片验证码成功");
                    startCountdown(activity, tvWaiter, etCode);
                    activity.showToast("发送验证码成功");
                    if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
                        imgCodeDialog.dismiss();
                        imgCodeDialog = null;
                    }
                } else if (response.getCode() == 2) {
                    ImgCodeData data = response.getResult();
                    // This local hides the imgCode parameter only inside this branch.
                    String imgCode = null;
                    if (data != null) {
                        imgCode = data.getImage();
                    }
                    showImgCodeDialog(activity, imgCode, phoneNum, tvWaiter, etCode);
                } else {
                    activity.showToast(response.getDesc());
                    // Here imgCode is the method parameter: if the failed request carried a typed
                    // captcha, a fresh image is fetched so the user can retry, while a first
                    // request without one only shows the toast.
                    if (!TextUtils.isEmpty(imgCode)) refreshImgCode(activity, phoneNum);
                }
                activity.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                activity.logger.d("getImgCode failed! ", e);
                activity.showToast("请求数据失败!");
                activity.hideLoading();
            }
        });
    }


    public static void showImgCodeDialog(final BaseActivity activity, String respStr, final String phoneNum, final TextView tvWaiter, final EditText etCode) {
        // The previous dialog is dismissed before the field is overwritten, so at most one captcha
        // dialog stays open.
        if (imgCodeDialog != null && imgCodeDialog.isShowing()) imgCodeDialog.dismiss();
        imgCodeDialog = new Dialog(activity, R.style.dialog2);
        imgCodeDialog.setContentView(R.layout.dialog_img_code);
        imgCodeDialog.setCanceledOnTouchOutside(false);
        // Closing the dialog by any path restores bizCode to "13".
        imgCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bizCode = "13";
            }
        });
        final EditText text = (EditText) imgCodeDialog.findViewById(R.id.et_code);
        text.setText(null);
        // respStr is a Base64 image; when it is null no bitmap is set and the image view keeps its
        // layout default.
        byte[] imgData = respStr == null ? null : Base64Utils.decode(respStr.getBytes());
        if (imgData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            ((ImageView) imgCodeDialog.findViewById(R.id.iv_code)).setImageBitmap(bitmap);
        }
        imgCodeDialog.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImgCode(activity, phoneNum);
            }
        });
        // Submitting reruns sendSmsCode with the typed code; a code-1 answer then closes this
        // dialog through startCountdown, while another code-2 answer replaces it with a new one.
        imgCodeDialog.findViewById(R.id.btn_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imgCode = text.getText().toString();
                if (TextUtils.isEmpty(imgCode)) {
                    activity.showToast("请输入验证码");
                } else {
                    StatisticsUtils.onEvent(activity, "register_submit_img", "注册-点击提交图片验证码");
                    sendSmsCode(activity, phoneNum, imgCode, tvWaiter, etCode);
                }
            }
        });

        //show()方法因为要操作UI 必须在主线程执行
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The posted task may run after the activity has been destroyed, and in that case
                // showing is skipped.
                if (activity.isDestroyed()) return;
                imgCodeDialog.show();
            }
        });

    }

    public static void startCountdown(final BaseActivity activity, final TextView waitTV, final EditText etCode) {
        // Reaching the countdown means the SMS was sent, so any open captcha dialog is closed and
        // cleared first.
        if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
            imgCodeDialog.dismiss();
            imgCodeDialog = null;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so the ticks go on with the screen off; it is
        // tagged with the activity's class name.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, activity.getClass().getName());
        wakeLock.acquire();
        final int interval = 1;
        final int total = 60;
        // The old code is cleared and resending is blocked until onComplete makes the view
        // clickable again.
        etCode.setText(null);
        waitTV.setClickable(false);
        // Zero initial delay makes the first tick fire at once. With total 60 and interval 1,
        // toCountdown maps ticks 0, 1, ..., 59 to 59, 58, ..., 0, and take(total) stops after the
        // 60th tick, so the label runs from 59s down to 0s before onComplete.
        Observable.interval(0L, interval, TimeUnit.SECONDS).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long aLong) throws Exception {
                return toCountdown(aLong);
            }

            Integer toCountdown(Long aLong) {
                return total - aLong.intValue() - interval;
            }
        }).take(total).compose(JZApp.workerThreadChange()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                activity.addDisposable(d);
            }

            @Override
            public void onNext(Integer integer) {
                waitTV.setText(integer + "s后重新获取");
            }

            @Override
            public void onError(Throwable e) {
                // The lock is released on error too; the null check covers dismissImgCodeDialog
                // having released it already.
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }

            @Override
            public void onComplete() {
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
                waitTV.setClickable(true);
                waitTV.setText("重新获取");
            }
        });
    }

    public static void refreshImgCode(final BaseActivity activity, String phoneNum) {
        // Fetches a new captcha image for phoneNum and writes it into the existing imgCodeDialog,
        // so showImgCodeDialog must have created that dialog first.
        activity.addDisposable(JZApp.getJzNetApi().getImgCode(phoneNum).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<ApiResponse<ImgCodeData>>() {
            @Override
            public void accept(ApiResponse<ImgCodeData> response) throws Exception {
                handleRefresh(response);
            }

            public void handleRefresh(ApiResponse<ImgCodeData> response) throws Exception {
                if (response.isSuccess() && response.getResult() != null) {
                    // The image and input are replaced only when an image came back; either way a
                    // successful response shows the dialog again if it was hidden.
                    if (response.getResult() != null && response.getResult().getImage() != null) {
                        byte[] imgData = Base64Utils.decode(response.getResult().getImage().getBytes());
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        ((ImageView) imgCodeDialog.findViewById(R.id.iv_code)).setImageBitmap(bitmap);
                        ((EditText) imgCodeDialog.findViewById(R.id.et_code)).setText(null);
                    }
                    if (!imgCodeDialog.isShowing()) {
                        imgCodeDialog.show();
                    }
                } else {
                    activity.showToast(response.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                activity.showToast("请求数据失败!");
            }
        }));
    }

    public static void dismissImgCodeDialog() {
        // The reference is cleared whether or not the dialog is showing, and the countdown wake
        // lock is released as well.
        if (imgCodeDialog != null) {
            if (imgCodeDialog.isShowing()) {
                imgCodeDialog.dismiss();
                imgCodeDialog = null;
            }
            imgCodeDialog = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void loginWithPassword(final BaseActivity activity, final String pwdText, final String number, final boolean modifyPwd, final boolean enterPwd) {
        // The signature text lists signType, merchantacctId, mobileNo and pwd in this fixed order,
        // then appends &key= and the sign key, so it begins "signType=1&merchantacctId=" followed
        // by the merchant id. Only the MD5 of the whole string goes into params, not the key.
        String signMsg = "signType=" + signTypeValue + "&merchantacctId=" + merchantId + "&mobileNo=" + number + "&pwd=" + pwdText;
        signMsg = signMsg + "&key=" + signKey;
        String md5SignMsg = DisplayUtils.md5(signMsg, true);
        HashMap<String, String> params = new HashMap<>();
        params.put(signTypeKey, signTypeValue);
        params.put(merchantAcctIdKey, merchantId);
        params.put(mobileNoKey, number);
        params.put(pwdKey, pwdText);
        params.put(signMsgKey, md5SignMsg);
        // Sends the id of the user JZApp currently holds, so getCurrentUser must not be null here.
        params.put(cuserIdKey, JZApp.getCurrentUser().getUserId());
        params.put(sourceKey, DisplayUtils.getSource(activity.getApplicationContext()));
        activity.showLoading();
        // The loading state cannot be cancelled by the user while the request runs.
        activity.setCancelable(false);
        putDeviceInfo(activity, params);
        activity.addDisposable(JZApp.getJzNetApi().mobileLogin(params).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<ApiResponse<LoginData>>() {
            @Override
            public void accept(ApiResponse<LoginData> dataApiResponse) throws Exception {
                handleLogin(dataApiResponse);
            }

            public void handleLogin(ApiResponse<LoginData> response) throws Exception {
                // On success, hideLoading below runs right after onLoginSuccess starts its
                // asynchronous update, and updateUserAndEnter calls it again once the user is
                // loaded.
                if (response.isSuccess()) {
                    onLoginSuccess(activity, response.getResult(), "mobile", null, modifyPwd, enterPwd);
                } else {
                    activity.logger.d("login failed!->" + response);
                    activity.showToast(response.getDesc());
                }
                activity.hideLoading();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                handleLoginError(throwable);
            }

            public void handleLoginError(Throwable throwable) throws Exception {
                activity.logger.d("login failed!", throwable);
                // Request errors show the exception message in a JZToast on the application
                // context.
                JZToast.makeText(activity.getAppContext(), "登录失败,result=" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                activity.hideLoading();
            }
        }));
    }

    /**
     * Adds the device fields to params in place and returns the same map.
     */
    public static Map<String, String> putDeviceInfo(BaseActivity activity, Map<String, String> params) {
        String model = android.os.Build.MODEL;
        params.put("cmodel", model);
        String os = "Android_" + android.os.Build.VERSION.RELEASE + "_" + Build.DISPLAY;
        // The OS string is cut to its first 64 characters; a 70-character value is sent as
        // characters 0 to 63.
        params.put("cphoneos", os.length() > 64 ? os.substring(0, 64) : os);
        params.put("cphonebrand", android.os.Build.BRAND);
        String getuiId = PushIdUtils.getGetuiId(activity.getAppContext());
        // Push ids are added only when present, so these keys can be missing from the request.
        if (!TextUtils.isEmpty(getuiId)) {
            params.put("cgetuiid", getuiId);
        }

        String xmId = PushIdUtils.getXiaomiId(activity.getAppContext());
        String hwId = PushIdUtils.getHuaweiId(activity.getAppContext());
        if (!TextUtils.isEmpty(xmId))
            params.put("cxmid", xmId);
        if (!TextUtils.isEmpty(hwId))
            params.put("chwid", hwId);

        String imei = DisplayUtils.getImei(activity);
        if (!TextUtils.isEmpty(imei)) {
            params.put("cimei", imei);
        }

        Display dis = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        dis.getSize(point);
        // Resolution is sent as width*height in pixels from the default display, for example
        // 1080*1920.
        params.put("cres", point.x + "*" + point.y);
        return params;
    }

    protected static void onLoginSuccess(final BaseActivity activity, LoginData data, final String loginType, final String nickName, final boolean isModifyPwd, final boolean isEnterPwd) {
        // appId and accessToken are saved before the user is checked, so they stay stored even
        // when the user data is rejected below.
        PrefsUtils.putString(activity, "appId", data.getAppId());
        PrefsUtils.putString(activity, "accessToken", data.getAccessToken());
        final User user = data.getUser();
        // A user is rejected when it is missing or when both mobile number and nickname are empty;
        // having either one is enough to pass.
        if (user == null || (TextUtils.isEmpty(user.getMobileNo()) && TextUtils.isEmpty(user.getNickName()))) {
            activity.showToast("服务数据出错!");
        } else {
            // A true result goes on to updateUserAndEnter and false shows a data-conflict toast.
            // isEnterPwd is passed in the slot that updateUserAndEnter names isModifyPwd.
            DataProvider.getInstance().getLoginService().updateOldUserMsg(activity, user, data, isModifyPwd).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    handleResult(aBoolean);
                }

                public void handleResult(Boolean aBoolean) {
                    if (aBoolean) {
                        updateUserAndEnter(activity, user, loginType, nickName, isEnterPwd);
                    } else {
                        activity.showToast("登录失败, 数据冲突");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleUpdateError(throwable);
                }

                public void handleUpdateError(Throwable throwable) {
                    activity.logger.d("updateOldUserMsg failed ", throwable);
                    activity.showToast("保存出错");
                }
            });
        }
    }

    protected static void updateUserAndEnter(final BaseActivity activity, final User loginUser, final String loginType, final String nickName, final boolean isModifyPwd) {
        final Context context = activity.getApplicationContext();
        final DataProvider dataProvider = DataProvider.getInstance();
        // The last-sync-time lookup only sequences the flow: its result is ignored, and the user
        // is then loaded locally by the server user's id.
        dataProvider.getSyncService().getLastSyncTime(context, loginUser.getUserId()).flatMap(new Function<DataResult<Date>, SingleSource<User>>() {
            @Override
            public SingleSource<User> apply(DataResult<Date> dateDataResult) throws Exception {
                return loadUser(dateDataResult);
            }

            public SingleSource<User> loadUser(DataResult<Date> result) throws Exception {
                return dataProvider.getUserService().getUserById(context, loginUser.getUserId());
            }
        }).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) throws Exception {
                handleUser(user);
            }

            public void handleUser(final User user) throws Exception {
                // The reloaded user becomes current before the events are posted, so listeners
                // read the new user.
                JZApp.setCurrentUser(user);
                final UserChangedEvent2 event = new UserChangedEvent2(JZApp.getCurrentUser());
                // Outside the isModifyPwd flow the event is marked as coming from login, and a
                // reminder flag is set when the user has neither a gesture password nor a
                // fingerprint password.
                if (!isModifyPwd) {
                    event.setFromLogin(true);
                    UserExtra userExtra = user.getUserExtra();
                    if (!userExtra.hasGesturePwd() && !userExtra.hasFingerPwd(activity)) {
                        PrefsUtils.putBoolean(activity, "remindOpenGesture", true);
                    }
                }
                JZApp.getEBus().post(event);
                JZApp.getEBus().post(new SyncStateEvent(user));
                // Sync and the signature service start only after the user switch above.
                SyncService.startSync(context, true, user.getUserId());
                SyncService.prepareSync(user.getUserId());
                SignatureService.start(context);
                GenerateDefaultUserData.upgradeV12FundAccountData(context);
                PrefsUtils.putString(context, "userId", user.getUserId());
                PrefsUtils.putString(context, "SP_LAST_LOGIN_ID", user.getUserId());
                PrefsUtils.putString(context, "SP_LAST_LOGIN_TYPE", loginType);

                // Defaults to the real name and the passed nickName; for a mobile login with a
                // non-empty number, both become that number.
                String name = user.getRealName();
                String openId = nickName;
                if ("mobile".equals(loginType) && !TextUtils.isEmpty(user.getMobileNo())) {
                    name = user.getMobileNo();
                    openId = name;
                }
                PrefsUtils.putString(context, "SP_LAST_LOGIN_NAME", name);
                PrefsUtils.putString(context, "SP_LAST_LOGIN_OPEN_ID", openId);
                PrefsUtils.putString(context, "SP_LAST_LOGIN_NUMBER", user.getMobileNo());
                activity.hideLoading();
                // A pending URI passed to this activity is stored on JZApp before the screen
                // changes.
                Uri pendingUri = activity.getIntent().getParcelableExtra("PARAM_PENDING_URI");
                if (pendingUri != null) {
                    JZApp.setPendingUri(pendingUri);
                }
                // Routing checks loginUser, the server user, not the reloaded one. Without a
                // mobile number it opens the phone-binding screen and sets SP_BIND_JUMP, so
                // bindMobile later continues to the main screen.
                if (TextUtils.isEmpty(loginUser.getMobileNo())) {
                    PrefsUtils.putBoolean(context, "SP_BIND_JUMP", true);
                    Intent intent = new Intent(context, CheckBphoneActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    Intent intent;
                    if (!isModifyPwd) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("fragment", MainFragment.class.getName());
                        intent.putExtra(LoginsActivity.class.getName(),true);
                    } else {
                        activity.showToast("修改密码成功");
                        intent = new Intent(context, UserAccountActivity.class);
                    }
                    activity.startActivity(intent);
                    // After the chosen screen starts, LockPwdActivity is launched through
                    // BaseActivity.launchActivity.
                    BaseActivity.launchActivity(LockPwdActivity.class, true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                handleUserError(throwable);
            }

            public void handleUserError(Throwable throwable) throws Exception {
                // A failed user load only logs and hides loading, so the user stays on the current
                // screen.
                activity.logger.d("login updateuser failed ", throwable);
                activity.hideLoading();
            }
        });
    }

    public static void bindMobile(final BaseActivity activity, String cuser_id, final String mobileNo, final String pwdCode, @Nullable String imgCode) {
        // The server call is chained into a local update: a failed response becomes an exception
        // carrying the server description, and onError shows that message as a toast.
        JZApp.getJzNetApi().bindMobile(cuser_id, mobileNo, pwdCode, imgCode,
                "1").flatMap(new Function<ApiResponse, Single<Long>>() {
            @Override
            public Single<Long> apply(ApiResponse apiResponse) throws Exception {
                return handleBind(apiResponse);
            }

            public Single<Long> handleBind(ApiResponse response) {
                if (!response.isSuccess()) {
                    throw new RuntimeException(response.getDesc());
                }
                User user = JZApp.getCurrentUser();
                // On success the current user's number is set in memory and saved through
                // updateUser; the returned Long is not used afterwards.
                user.setMobileNo(mobileNo);
                return DataProvider.getInstance().getUserService().updateUser(activity, user);
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new SingleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                activity.addDisposable(d);
                activity.showLoading();
            }

            @Override
            public void onSuccess(Long aLong) {
                handleBound(aLong);
            }

            @Override
            public void onError(Throwable e) {
                activity.showToast(e.getMessage());
                activity.hideLoading();
            }

            void handleBound(Long aLong) {
                PrefsUtils.putString(activity, "SP_LAST_LOGIN_TYPE", "mobile");
                PrefsUtils.putString(activity, "SP_LAST_LOGIN_NAME", mobileNo);
                PrefsUtils.putString(activity, "SP_LAST_LOGIN_NUMBER", mobileNo);
                JZApp.getEBus().post(new UserChangedEvent2(JZApp.getCurrentUser(), true));

                // SP_BIND_JUMP is set by updateUserAndEnter when a login had no number. It is
                // cleared here so that binding alone goes on to the main and lock screens, while
                // other binds open the account page.
                if (PrefsUtils.getBoolean(activity.getApplicationContext(), "SP_BIND_JUMP", false)) {
                    PrefsUtils.putBoolean(activity.getApplicationContext(), "SP_BIND_JUMP", false);
                    Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                    intent.putExtra("fragment",
                            MainFragment.class.getName());
                    intent.putExtra(LoginsActivity.class.getName(),true);
                    activity.startActivity(intent);
                    activity.finish();
                    BaseActivity.launchActivity(LockPwdActivity.class, true);
                } else {
                    activity.startActivity(new Intent(activity, UserAccountActivity.class));
                }
                activity.hideLoading();
            }
        });
    }

}
