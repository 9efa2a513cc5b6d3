/*
 * Stand-in for the design library's AppBarLayout (served only as an AAR): a vertical
 * LinearLayout. Collapsing needs a CoordinatorLayout, which the app doesn't have, so
 * setExpanded only keeps the state.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {

    private boolean expanded = true;

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        this.expanded = expanded;
    }
}
