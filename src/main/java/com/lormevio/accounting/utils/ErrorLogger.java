/*
 * Sends debug messages, with an optional throwable, to Logcat under one tag that is fixed at
 * construction.
 */
package com.lormevio.accounting.utils;

import android.util.Log;

public class ErrorLogger {

    private final String tag;

    public ErrorLogger() {
        this("JZ");
    }

    public ErrorLogger(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void d(String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }
}
