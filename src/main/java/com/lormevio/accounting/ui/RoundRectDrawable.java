/*
 * Paints a filled rounded rectangle with a drop shadow. Each edge of the bounds is pulled in by a
 * fixed shadow space so the blurred shadow has room. Colour, corner radius, blur size and offset
 * are fixed at construction, while alpha and colour filter changes go to the same Paint that draw
 * uses.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle with a shadow around it, inset by the shadow space.
 */
public class RoundRectDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Inset applied to every side of the bounds, in pixels.
     */
    private final int shadowSpace;
    private final int radius;

    public RoundRectDrawable(int shadowSpace, int bgColor, int radius, int shadowSize, int dx, int dy) {
        this.shadowSpace = shadowSpace;
        this.radius = radius;
        paint.setColor(bgColor);
        // The shadow layer is set on the paint once, so draw needs only the rectangle and radius.
        paint.setShadowLayer(shadowSize, dx, dy, 0x40000000);
    }

    /** A white one whose shadow space is the shadow size. */
    public RoundRectDrawable(Context context, int radius, int shadowSize) {
        // Shadow space equals the blur size and the offset is zero, so the shadow spreads evenly
        // into the inset on all four sides.
        this(shadowSize, Color.WHITE, radius, shadowSize, 0, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Bounds of 0,0,100,60 with a shadow space of 8 give a rectangle of 8,8,92,52.
        rect.inset(shadowSpace, shadowSpace);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners and the shadow leave partly
        // transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
