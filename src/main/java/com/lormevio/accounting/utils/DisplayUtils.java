package com.lormevio.accounting.utils;

import android.content.Context;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DisplayUtils {

    /** Two decimals with thousands separators: 1234.5 gives "1,234.50". */
    public static String formatMoney(double money) {
        return String.format(Locale.US, "%,.2f", money);
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The colour of the current skin; the app has one skin, its own colours. */
    public static int getSkinColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Hex MD5 of the UTF-8 text, upper or lower case. */
    public static String md5(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            String hex = String.format("%032x", new BigInteger(1, digest));
            return upperCase ? hex.toUpperCase(Locale.US) : hex;
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The channel the app was installed from, from the manifest's meta-data "CHANNEL". */
    public static String getSource(Context context) {
        try {
            android.os.Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData;
            return meta == null ? "" : String.valueOf(meta.get("CHANNEL"));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A stable id of this device. */
    public static String getImei(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
