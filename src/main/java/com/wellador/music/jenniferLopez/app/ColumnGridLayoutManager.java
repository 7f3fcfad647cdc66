package com.wellador.music.jenniferLopez.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension to {@link GridLayoutManager} that supports changing the number of columns dynamically
 * based on the width of the {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount. The constructor's super call goes through the
     * override, and the field has no initializer, so the constructor's value survives.
     */
    protected int spanCount;

    /**
     * The constructor's value, the minimum column count on each recalculation.
     */
    private final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minSpanCount = spanCount;
    }

    /**
     * Weak, so a detached RecyclerView is not kept alive by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Returns minColumns until a RecyclerView is attached and measured. Tries at most nine counts,
     * from minColumns to minColumns+8, and stops once the fit gets worse. Example: grid width 900
     * and minColumns 3 give columnWidth 300. At view width 1200, 3 columns differ by 100, 4 by 0
     * and 5 by 60, so the result is 4.
     */
    protected final int calculateSpanCount(int minColumns) {
        int columns = minColumns;
        RecyclerView mRecycler = recyclerRef.get();
        if (mRecycler == null) {
            return columns;
        } else if (mRecycler.getWidth() == 0) {
            // Wait for the width to become something other than 0 and then calculate it
            mRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(mRecycler));
            return columns;
        }
        Context context = mRecycler.getContext();
        if (LayoutUtils.isDynamicGrid(context)) {
            // Calculate the number of columns given the width of the RecyclerView
            int widthPixels = mRecycler.getWidth();
            int columnWidth = LayoutUtils.getGridWidth(context) / minColumns;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = minDiff;
            for (int i = 0; i < 9; i++) {
                int currColumns = minColumns + i;
                int currDiff = Math.abs((widthPixels / currColumns) - columnWidth);
                if (currDiff < minDiff) {
                    // This column count fits better
                    minDiff = currDiff;
                    columns = currColumns;
                } else if (currDiff > prevDiff) {
                    // More columns fits worse than fewer
                    return columns;
                }
                prevDiff = currDiff;
            }
        } else {
            mRecycler.getWidth();
        }
        return columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The constructor's span count is the minimum for the new one.
        setSpanCount(calculateSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView mRecycler = recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16, so older versions use the
            // deprecated name. Removing first makes the listener fire once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Computes with the outer manager's calculateSpanCount but applies the result to
            // whichever manager the view holds now.
            layoutManager.setSpanCount(calculateSpanCount(minSpanCount));
        }
    }

}
