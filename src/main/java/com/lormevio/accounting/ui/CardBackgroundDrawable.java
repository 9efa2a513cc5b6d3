/*
 * Draws a filled rounded rectangle inset from its bounds, optionally with a soft shadow, and can
 * repaint one vertical half in the highlight colour. setHighlight stores the flag and the half,
 * then requests a redraw. draw clips to that half before painting the same rounded rectangle again
 * in the highlight paint, so the highlighted corners stay round.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lormevio.accounting.R;

/**
 * The fund page's card: a rounded rectangle whose left (0, debt) or right (1, assets) half can be
 * highlighted.
 */
public class CardBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private boolean highlight;
    private int highlightHalf;

    public CardBackgroundDrawable(Context context, int color, int radius, boolean shadow) {
        this.radius = radius;
        paint.setColor(color);
        if (shadow) {
            // The shadow's blur radius equals the corner radius, and draw insets the card by the
            // same amount to leave room for the blur.
            paint.setShadowLayer(radius, 0, 0, 0x30000000);
        }
        highlightPaint.setColor(ContextCompat.getColor(context, R.color.card_highlight));
    }

    public void setHighlight(boolean highlight, int half) {
        this.highlight = highlight;
        this.highlightHalf = half;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Insetting by radius on every side leaves that margin free. For example, bounds of 100×60
        // with radius 8 draw an 84×44 card.
        rect.inset(radius, radius);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (highlight) {
            float middle = rect.centerX();
            canvas.save();
            // Half 0 clips from the left edge to the centre. Any other value clips from the centre
            // to the right edge.
            canvas.clipRect(highlightHalf == 0 ? rect.left : middle, rect.top, highlightHalf == 0 ? middle : rect.right, rect.bottom);
            canvas.drawRoundRect(rect, radius, radius, highlightPaint);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the base paint takes alpha and the colour filter; the highlight paint is drawn
        // unchanged.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The corners and the inset margin leave pixels uncovered, so the drawable always reports
        // itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
