/*
 * Adds the same spacing on all four sides of each item, read once from a dimension resource in
 * pixels. Neighboring items end up two spacings apart.
 */
package tma.contactwidgetresizable2.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    private SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    public SpacingItemDecoration(Context context, int dimension) {
        // getDimensionPixelOffset converts the dimension to whole pixels by truncating.
        this(context.getResources().getDimensionPixelOffset(dimension));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set replaces whatever offsets the call to super wrote.
        outRect.set(spacing, spacing, spacing, spacing);
    }

}
