/*
 * Keeps a RecyclerView grid's column count matched to the view's measured width. When the manager
 * is attached it keeps the view in a weak reference and recomputes the span count. If the view has
 * no width yet, a one-shot global-layout listener waits for layout and recomputes then. The stored
 * spanCount serves as the minimum for each calculation. calculateSpanCount looks for more columns
 * only when ScreenUtils reports the adaptive layout as enabled.
 */
package com.zalnonix.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach; while it is empty, calculateSpanCount returns its minimum unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the span count last passed to setSpanCount and is reused as the minimum whenever the
     * count is recalculated.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Because setSpanCount also updates the spanCount field, the computed count becomes the
        // minimum for the next recalculation, so the count can only stay the same or grow across
        // attaches.
        this.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns minColumnCount, or, with the adaptive layout enabled, the count from minColumnCount
     * upward whose column width comes closest to the target; the result is never below
     * minColumnCount. Worked case: screen 1080 and min 2 give a target of 540; a 1600-wide view
     * tries 2 (800, off by 260), 3 (533, off by 7) and 4 (400, off by 140), then stops and returns
     * 3.
     */
    protected final int calculateSpanCount(final int minColumnCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minColumnCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Width is `0` because the view is not measured yet; recalculate after layout
            final ViewWidthListener viewWidthListener = new ViewWidthListener(recyclerView);
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // Each call made while the view is unmeasured registers another listener; each
            // listener removes itself after its first callback.
            observer.addOnGlobalLayoutListener(viewWidthListener);
            return minColumnCount;
        }

        int columnCount = minColumnCount;
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveLayoutEnabled(context)) {
            int maxColumnCount = 10;

            final int recyclerWidth = recyclerView.getWidth();
            // Aims for the column width that minColumnCount columns would have across the whole
            // screen; e.g. screen 1080, min 3 gives target 360, and a 720-wide view settles on 3
            // columns of 240 unless more columns get closer.
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / minColumnCount;
            int currentColumnWidth;
            int columnWidthDifference = Integer.MAX_VALUE;
            int smallestColumnWidthDifference = columnWidthDifference;
            int previousColumnWidthDifference = columnWidthDifference;

            int idx = 0;
            // Tries minColumnCount through minColumnCount + 8 columns, stopping once the
            // difference starts growing.
            while (idx < (maxColumnCount - 1)) {
                int currentColumnCount = minColumnCount + idx;
                currentColumnWidth = recyclerWidth / currentColumnCount;
                columnWidthDifference = Math.abs(currentColumnWidth - targetColumnWidth);
                // Only a strictly smaller difference replaces the best so far, so on a tie the
                // smaller column count is kept.
                if (columnWidthDifference < smallestColumnWidthDifference) {
                    smallestColumnWidthDifference = columnWidthDifference;
                    columnCount = currentColumnCount;
                } else if (columnWidthDifference > previousColumnWidthDifference) {
                    // Ignore further bigger differences as they will never be smaller than the smallest known
                    break;
                }
                previousColumnWidthDifference = columnWidthDifference;
                ++idx;
            }
        }

        return columnCount;
    }

    /**
     * Holds a strong reference to the view until its first global layout, where it unregisters
     * itself so the recalculation runs once.
     */
    protected final class ViewWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * @param recyclerView the RecyclerView
         */
        public ViewWidthListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; older releases use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Acts on whatever layout manager the view holds at that moment, cast to
            // GridLayoutManager, while the count is computed from this outer manager's spanCount.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
