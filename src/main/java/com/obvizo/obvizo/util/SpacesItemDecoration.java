/*
 * Adds fixed pixel gaps to the right of and below every item, the last item included.
 */
package com.obvizo.obvizo.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a horizontal and a vertical space after each item of a RecyclerView.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    int horizontalSpace;
    int verticalSpace;

    public SpacesItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // += keeps any offsets already in outRect. The values are used as px, so callers must
        // convert from dp first.
        outRect.right += horizontalSpace;
        outRect.bottom += verticalSpace;
    }
}
