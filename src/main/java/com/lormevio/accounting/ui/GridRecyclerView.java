/*
 * A RecyclerView limited to GridLayoutManager that gives each child grid-shaped layout animation
 * parameters. With these, a GridLayoutAnimationController can stagger items by row and column
 * rather than by list position. setLayoutManager enforces the limit, and
 * attachLayoutAnimationParameters fills in the row, column and grid size from the span count for
 * each child being attached.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

public class GridRecyclerView extends RecyclerView {

    public GridRecyclerView(Context context) {
        super(context);
    }

    public GridRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // null also fails instanceof, so clearing the layout manager throws too.
        if (!(layout instanceof GridLayoutManager))
            throw new ClassCastException("You should only use a GridLayoutManager with GridRecyclerView.");
        super.setLayoutManager(layout);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        // With no adapter or no grid manager, RecyclerView's default parameters are used instead.
        if (getAdapter() != null && (getLayoutManager() instanceof GridLayoutManager)) {
            GridLayoutAnimationController.AnimationParameters animationParams =
                    (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;

            if (animationParams == null) {
                // Created the first time for a child's LayoutParams and stored there, so later
                // passes reuse and overwrite it.
                animationParams = new GridLayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParams;
            }

            int columns = ((GridLayoutManager) getLayoutManager()).getSpanCount();
            animationParams.count = count;
            animationParams.index = index;
            animationParams.columnsCount = columns;
            // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
            animationParams.rowsCount = (count + columns - 1) / columns;

            // Counted from the first child, so a short last row stays on the left. With 7 items
            // in 3 columns, index 0 gives column 0, row 0, and index 6 gives column 0, row 2.
            animationParams.column = index % columns;
            animationParams.row = index / columns;

        } else {
            super.attachLayoutAnimationParameters(child, params, index, count);
        }
    }

}
