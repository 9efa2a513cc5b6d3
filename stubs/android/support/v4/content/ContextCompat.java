/*
 * Stand-in for the support library's ContextCompat (served only as an AAR): the two calls the
 * app makes, on the framework's own Context methods.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
