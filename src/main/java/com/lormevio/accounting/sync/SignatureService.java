package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.utils.DisplayUtils;
import com.lormevio.accounting.utils.PrefsUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs the app's requests with the logged-in user's appId and accessToken once started:
 * headers appId, timestamp and sign = md5(appId + timestamp + accessToken + path).
 */
public class SignatureService implements Interceptor {

    private static volatile String appId;
    private static volatile String accessToken;

    /** Takes the appId and accessToken the last login stored. */
    public static void start(Context context) {
        appId = PrefsUtils.getString(context, "appId");
        accessToken = PrefsUtils.getString(context, "accessToken");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String id = appId, token = accessToken;
        if (id == null || token == null) {
            return chain.proceed(request);
        }
        String time = String.valueOf(System.currentTimeMillis());
        return chain.proceed(request.newBuilder()
                .header("appId", id)
                .header("timestamp", time)
                .header("sign", DisplayUtils.md5(id + time + token + request.url().encodedPath(), false))
                .build());
    }
}
