/*
 * A plain View whose background is a MaterialProgressDrawable, kept animating only while the view
 * is visible and attached. The Animatable side of the background is tracked in animatable.
 * setBackgroundDrawable swaps and starts it, setVisibility starts or stops it with visibility, and
 * the attach and detach callbacks start and stop it with the window.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class LoadingProgress extends View {

    /**
     * The current background when it is Animatable, otherwise null; new backgrounds are compared
     * with it by identity.
     */
    private Animatable animatable;

    public LoadingProgress(Context context) {
        super(context);
        initLoader(context, null);
    }

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoader(context, attrs);
    }

    public LoadingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLoader(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLoader(context, attrs);
    }

    @Override
    public void setVisibility(int v) {
        // Both INVISIBLE and GONE stop the animation, before super applies the change.
        if (animatable != null) {
            if (v == VISIBLE)
                animatable.start();
            else
                animatable.stop();
        }
        super.setVisibility(v);
    }

    private void initLoader(Context context, AttributeSet attrs) {
        // The drawable is bound to this view, and setting it goes through the override below, so
        // the animation starts at once if the view is visible.
        setBackgroundDrawable(new android.support.v4.widget.MaterialProgressDrawable(context, this));
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Setting the same drawable again does nothing, not even the super call.
        if (animatable != background){
            if (background != null){
                // The old animation is stopped before switching; a non-Animatable background
                // clears the field, so later visibility changes have nothing to drive.
                if (animatable != null){
                    animatable.stop();
                }
                if (background instanceof Animatable){
                    this.animatable = (Animatable) background;
                    if (getVisibility() == VISIBLE)
                        animatable.start();
                }else{
                    animatable = null;
                }
            }
            super.setBackgroundDrawable(background);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts an animation that onDetachedFromWindow stopped.
        if (this.getVisibility() == VISIBLE && animatable != null){
            animatable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animatable != null) {
            animatable.stop();
        }
    }



}
