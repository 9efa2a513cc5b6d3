/*
 * A LinearLayoutManager that adds no behaviour; its constructor hands the orientation and
 * reverse-layout flag straight to the parent.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class JZLinearLayoutManager extends LinearLayoutManager {

    public JZLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
