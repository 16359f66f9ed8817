/*
 * Decorates a RecyclerView by reserving a gap under every item except the adapter's last one and
 * painting the theme's listDivider drawable into that gap. getItemOffsets sizes the gap to the
 * drawable's intrinsic height, and onDraw paints at the same spot; both decide which item to skip
 * through isLast, so they stay in step.
 */
package net.renvivex.android.anaara.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;

    public DividerItemDecoration(Context context, int orientation) {
        // Resolves listDivider against the context's theme; the TypedArray is recycled as soon as
        // the drawable has been read.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isLast(parent, child, state)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin and spans the parent's width
            // inside its side padding, e.g. width 1080 with 16 padding on each side draws from x
            // 16 to x 1064.
            final int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(parent, view, state)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }

    private boolean isLast(RecyclerView parent, View child, RecyclerView.State state) {
        // Compares the adapter position with the state's item count, so the last item is judged by
        // the data, not by which children happen to be laid out.
        return parent.getChildAdapterPosition(child) == state.getItemCount() - 1;
    }
}
