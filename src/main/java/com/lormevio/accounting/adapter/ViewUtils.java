/*
 * Static helper that returns the view with the given id under a parent.
 */
package com.lormevio.accounting.adapter;

import android.view.View;

public class ViewUtils {

    public static View findView(View parent, int id) {
        return parent.findViewById(id);
    }
}
