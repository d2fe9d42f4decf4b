/*
 * Chooses the column count of a RecyclerView grid so that each column's width comes close to an
 * ideal share of a maximum content width. On attach it keeps a weak reference to the view and
 * recomputes the span from the constructor's count. Detaching clears that reference, so
 * computeSpanCount then returns whatever count it is given. If the view has no width yet, a
 * one-shot global layout listener repeats the computation once layout has run.
 */
package com.galdalia.ramezgalal;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive. It holds null before attach and
     * after detach, which makes computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    /** The count given to the constructor, from which each attach computes anew. */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
        initialSpanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCountProposed) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountProposed;
        }

        if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view has not been laid out yet. The listener recomputes after
            // layout and removes itself on its first call.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCountProposed;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.hasMaxContentWidth(context)) {
            final int maxWidthInPx = DisplayUtils.getMaxContentWidth(context);
            final int idealWidthInPx = maxWidthInPx / spanCountProposed;
            final int viewWidthInPx = recyclerView.getWidth();
            int viewWidthPerColumnInPx;
            int newSpanCount = spanCountProposed;
            int delta, lastDelta = Integer.MAX_VALUE;

            int i = 0;
            // Tries up to nine counts, starting at the proposed one and going upward, and keeps
            // the count whose per-column width is nearest the ideal. It stops as soon as the gap
            // grows, and equal gaps keep the smaller count. Example: a max of 1200 with 2 proposed
            // gives an ideal of 600. A 1800 px view then gives 900 per column at 2 (gap 300), 600
            // at 3 (gap 0) and 450 at 4 (gap 150), so the loop stops and uses 3.
            for (int proposedSpanCount = spanCountProposed; i < 9; proposedSpanCount++, i++) {
                viewWidthPerColumnInPx = viewWidthInPx / proposedSpanCount;
                delta = Math.abs(viewWidthPerColumnInPx - idealWidthInPx);
                if (delta < lastDelta) {
                    lastDelta = delta;
                    newSpanCount = proposedSpanCount;
                } else if (delta > lastDelta) {
                    break;
                }
            }
            spanCountProposed = newSpanCount;
        }

        return spanCountProposed;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Listens to layout being done and then updates the span count for the parent RecyclerView.
     *
     * <p>Only used while the RecyclerView has no width yet.</p>
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }

}
