package com.lormevio.accounting.utils;

import android.util.Base64;

public class Base64Utils {

    /** Null for input that is not Base64. */
    public static byte[] decode(byte[] data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
