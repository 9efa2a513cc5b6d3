/*
 * Stand-in for the push SDKs' id lookups: no push service runs here, so there are no ids; each
 * call logs and answers null.
 */
package com.lormevio.push.utils;

import android.content.Context;
import android.util.Log;

public class PushIdUtils {

    private static String none(String sdk) {
        Log.d("PushIdUtils", sdk + " push id asked; no push service in this build");
        return null;
    }

    public static String getGetuiId(Context context) {
        return none("getui");
    }

    public static String getXiaomiId(Context context) {
        return none("xiaomi");
    }

    public static String getHuaweiId(Context context) {
        return none("huawei");
    }
}
