/*
 * Adds spacing between the cells of a grid RecyclerView by setting offsets for each item from its
 * adapter position and the grid's span count. The constructors chain down to the three-argument
 * one, which also builds a fill paint from the same space and color values.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecycleGridDivider extends RecyclerView.ItemDecoration {

    private Paint mPaint;

    /**
     * Gap in pixels between neighbouring cells; half of it goes on each side of an inner column
     * edge.
     */
    private int space = 1;

    /**
     * The value 0 is fully transparent in Android's ARGB color ints.
     */
    private int color = 0;

    public RecycleGridDivider() {
        this(1);
    }

    public RecycleGridDivider(int space){
        this(space,0);
    }

    public RecycleGridDivider(int space,int color){
        this.space = space;
        this.color = color;
        initPaint();
    }

    private void initPaint(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(space);
    }


    // Splits the horizontal space between neighbouring columns; rows after the first also get top space.
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        // This needs a GridLayoutManager; any other layout manager makes the cast throw
        // ClassCastException.
        GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
        int childCount = parent.getChildCount();
        int spanCount = gridLayoutManager.getSpanCount();
        // Integer division: space 4 gives 2 per side, so two neighbours leave a 4 px gap, while
        // space 5 also gives 2 (leaving 4) and the default 1 gives 0 (no column gap).
        int s = space / 2;
        int pos = parent.getChildAdapterPosition(view);
        // With one span per item, positions below spanCount form the first row and get no top
        // offset, while later rows get the full space on top; for example, with spanCount 3 and
        // space 4, position 4 is column 1 and gets left 2, top 4, right 2.
        if (pos < spanCount) {
            int sPos = pos % spanCount;
            // The first column keeps its left edge flush and the last column its right edge, so
            // only inner edges take a half gap.
            if (sPos == 0) {
                outRect.set(0, 0, s, 0);
            } else if (sPos == spanCount - 1) {
                outRect.set(s, 0, 0, 0);
            } else {
                outRect.set(s, 0, s, 0);
            }
        } else {
            int sPos = pos % spanCount;
            if (sPos == 0) {
                outRect.set(0, space, s, 0);
            } else if (sPos == spanCount - 1) {
                outRect.set(s, space, 0, 0);
            } else {
                outRect.set(s, space, s, 0);
            }
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);

    }
}
