/*
 * Stand-in for the support library's LinearLayoutManager (served only as an AAR): the
 * RecyclerView stand-in always lays its items out vertically.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
