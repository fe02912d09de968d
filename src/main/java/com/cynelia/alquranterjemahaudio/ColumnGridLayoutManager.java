package com.cynelia.alquranterjemahaudio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the number of columns depending on the
 * width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak reference to mRecyclerView, since we assign an OnGlobalLayoutListener.
     * Important that our ViewTreeObserver does not retain a view, to avoid Memory Leaks
     */
    protected WeakReference<RecyclerView> mRecyclerView = new WeakReference<RecyclerView>(null);
    /**
     * This holds the default (portrait) span count given to setSpanCount. computeSpanCount starts
     * from this value; the counts it computes are applied without changing it.
     */
    protected int mSpanCount;

    /**
     * Listener class that will perform the delayed setSpanCount
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView mRecyclerView;

        public SpanCountLayoutListener(RecyclerView mRecyclerView) {
            this.mRecyclerView = mRecyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener holds the view strongly, but it removes itself on its first callback,
            // so it is retained only until the next layout.
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on. Older releases have
            // only the deprecated name.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.mSpanCount));
        }
    }

    /**
     * @param context   Current context, will be used to access resources.
     * @param spanCount The default number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Use device metrics to compute the number of columns whose width best matches the portrait column width
     *
     * @param defaultSpanCount the number of columns in portrait orientation
     * @return the preferred number of columns
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int columnCount = defaultSpanCount;
        RecyclerView recyclerView = mRecyclerView.get();
        if (recyclerView == null) {
            return columnCount;
        }
        int measuredWidth = recyclerView.getWidth();
        // A width of 0 means the view is not laid out yet. The default is returned for now, and
        // the listener recomputes after layout.
        if (measuredWidth == 0) {
            // not laid out yet; compute again after layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DeviceUtils.isLandscape(context)) {
                // For example, a portrait width of 720 with 2 columns gives a target of 360. At a
                // landscape width of 1280, 3 columns give a delta of 66 and 4 columns give 40.
                // With 5 columns the delta is 104, which is worse than the previous one, so 4 is
                // chosen.
                int targetColumnWidth = DeviceUtils.getPortraitWidth(context) / columnCount;   // portrait width
                int min = Integer.MAX_VALUE;
                int prevDelta = Integer.MAX_VALUE;
                int preferredColumns = defaultSpanCount;
                // Tries at most 9 counts, from defaultSpanCount to defaultSpanCount + 8. Portrait
                // always keeps defaultSpanCount.
                for (int i = 0; i < 9; i++) {
                    int candidateColumnCount = defaultSpanCount + i;
                    int delta = Math.abs((measuredWidth / candidateColumnCount) - targetColumnWidth);
                    if (delta < min) {
                        preferredColumns = candidateColumnCount;
                        min = delta;
                    } else {
                        // The search stops as soon as the delta starts rising.
                        if (delta > prevDelta) {
                            return preferredColumns;
                        }
                    }
                    prevDelta = delta;
                }
                return preferredColumns;
            }
        }
        return columnCount;
    }

    /**
     * Called by RecyclerView at attach time, so we can retain the RecyclerView and layout mSpanCount
     *
     * @param recyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        mRecyclerView = new WeakReference<RecyclerView>(recyclerView);
        int preferredSpanCount = computeSpanCount(this.mSpanCount);
        super.setSpanCount(preferredSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach, computeSpanCount has no view and returns its argument unchanged.
        mRecyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only a count set from outside is recorded, so it stays the baseline for every
        // computation.
        mSpanCount = spanCount;
    }
}
