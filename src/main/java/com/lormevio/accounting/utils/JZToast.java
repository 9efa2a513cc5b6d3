/*
 * Builds a Toast by passing the arguments straight to Toast.makeText; the caller must still call
 * show().
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.widget.Toast;

public class JZToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
