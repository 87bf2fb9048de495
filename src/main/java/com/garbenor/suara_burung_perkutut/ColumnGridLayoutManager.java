/*
 * A GridLayoutManager that adjusts its column count so each column stays close to a reference
 * width. When attached to a RecyclerView, it computes the count from the one last requested
 * through setSpanCount. If the view has no width yet, a one-shot global layout listener repeats
 * the computation after layout. Computed counts go straight to super.setSpanCount, so they never
 * replace the requested base count.
 */
package com.garbenor.suara_burung_perkutut;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnSpanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Construct a new instance of {@link ColumnGridLayoutManager}.
     *
     * @param context See {@link GridLayoutManager#GridLayoutManager(Context, int)}.
     * @param spanCount See {@link GridLayoutManager#GridLayoutManager(Context, int)}.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries up to nine counts, from the requested count to requested+8, and keeps the one whose
     * column width is closest to the target, stopping at the first count that is farther off.
     * Example: reference width 1080 and a request of 2 give a target of 540; at width 1920, 2→960
     * (diff 420), 3→640 (100), 4→480 (60), 5→384 (156), so the loop stops and returns 4. A tie
     * keeps the earlier count and goes on.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView rv;
        if (null == (rv = this.recyclerViewRef.get())) return requestedSpanCount;
        // Width is 0 before the first layout, so the requested count is used for now and
        // recomputed when the listener fires.
        if (0 == rv.getWidth()) {
            ViewTreeObserver viewTreeObs = rv.getViewTreeObserver();
            viewTreeObs.addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return requestedSpanCount;
        }
        Context ctx = rv.getContext();
        if (ScreenUtils.canAdjustColumns(ctx)) {
            final int rvWidth = rv.getWidth();
            final int targetColWidth = ScreenUtils.getReferenceWidth(ctx)/requestedSpanCount;

            // try up to nine column counts, stopping once the column width moves away from the target
            int idx;
            int diff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = requestedSpanCount;
            for (idx = 0; 9 > idx; idx++) {
                int colCount = requestedSpanCount + idx;
                int colWidth = rvWidth/colCount;
                prevDiff = diff;
                diff = Math.abs(colWidth - targetColWidth);
                if (diff < prevDiff) bestSpanCount = colCount;
                else if (diff > prevDiff) break;
            }
            return bestSpanCount;
        }
        else {
            return requestedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the manager does not keep a detached view alive; it is reset on
        // detach.
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(
            this.computeSpanCount(this.columnSpanCount)
        );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stored so recomputations start from the count last asked for; counts this class computes
        // are set through super and leave it alone.
        this.columnSpanCount = spanCount;
    }

    /**
     * Removes itself first, so each registration fires once; the deprecated removal method is used
     * below Jelly Bean, where the newer one is missing.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this
                .computeSpanCount(ColumnGridLayoutManager.this.columnSpanCount)
            );
        }
    }
}
