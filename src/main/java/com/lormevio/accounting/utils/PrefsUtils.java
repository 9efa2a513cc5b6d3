/*
 * Reads and writes single values in one private SharedPreferences file named "jz", which is
 * fetched through the given context on every call. Writes use apply, so the value is visible to
 * later reads at once and is written to disk in the background.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    private static SharedPreferences prefs(Context context) {
        // Every method goes through this one file name, so a key means the same value wherever it
        // is read.
        return context.getSharedPreferences("jz", Context.MODE_PRIVATE);
    }

    /** A flag that has never been written reads true. */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, true);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply returns before the disk write finishes and reports no failure.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Returns null for a missing key. Reading a key that was stored as another type throws
        // ClassCastException.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A missing key reads 0, so a stored 0 looks the same as a value that was never written.
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
