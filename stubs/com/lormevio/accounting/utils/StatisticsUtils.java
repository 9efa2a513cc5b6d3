/*
 * Stand-in for the analytics SDK: events are logged, not sent.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.util.Log;

public class StatisticsUtils {

    public static void onEvent(Context context, String eventId, String label) {
        Log.d("StatisticsUtils", eventId + " " + label);
    }
}
