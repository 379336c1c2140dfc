/*
 * Gives every grid cell the same margin of one density-independent pixel on each side, so
 * neighbouring cells sit two apart.
 */
package pedicure.galeria;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves a thin gap around each grid cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context) {
        // The density is rounded to whole pixels: at 2.625 this is 3 px per side, so 6 px between
        // cells.
        halfSpacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
