/*
 * Shows a drawable looked up by its resource name at run time and tints it with one flat colour.
 * Callers fill a StateBuilder through its chained setters and pass it to setImageState, which
 * resolves the name in this app's package and applies the image and the tint together.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can show a drawable named at run time, tinted.
 */
public class JZImageView extends ImageView {

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageState(StateBuilder state) {
        Context context = getContext();
        // getIdentifier returns 0 when the package has no drawable of that name.
        setImageResource(context.getResources().getIdentifier(state.imageName, "drawable", context.getPackageName()));
        // valueOf builds a list with the same colour for every state; a builder whose tintColor
        // was never set passes 0, which as an ARGB colour is fully transparent.
        setImageTintList(ColorStateList.valueOf(state.tintColor));
    }

    public static class StateBuilder {
        String imageName;
        int tintColor;

        public StateBuilder imageName(String imageName) {
            this.imageName = imageName;
            return this;
        }

        public StateBuilder tintColor(int tintColor) {
            this.tintColor = tintColor;
            return this;
        }
    }
}
