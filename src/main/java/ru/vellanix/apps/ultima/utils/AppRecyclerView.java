/*
 * Extends RecyclerView so that one listener hears about adapter replacement and about changes,
 * inserts and removals in the current adapter. A private observer moves from the old adapter to
 * the new one whenever setAdapter or swapAdapter runs. Setting a layout manager also turns off
 * change animations of the default item animator.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public final class AppRecyclerView extends RecyclerView {

    /**
     * Only full-dataset changes, range inserts and range removes are forwarded, so range changes
     * and moves never reach the listener; each callback reads getAdapter() at call time.
     */
    private final AdapterDataObserver mAdapterDataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            if (mOnDataSetChangedListener != null) {
                mOnDataSetChangedListener.onDataSetChanged(getAdapter());
            }
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            if (mOnDataSetChangedListener != null) {
                mOnDataSetChangedListener.onDataSetChanged(getAdapter());
            }
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            if (mOnDataSetChangedListener != null) {
                mOnDataSetChangedListener.onDataSetChanged(getAdapter());
            }
        }

    };
    /**
     * Null until set, and every notification checks for null, so passing null simply stops
     * notifications.
     */
    private OnDataSetChangedListener mOnDataSetChangedListener;

    public AppRecyclerView(@NonNull final Context context) {
        super(context);
    }

    public AppRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public AppRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable final Adapter adapter) {
        // The observer must leave the old adapter before super replaces it, or that adapter would
        // keep notifying this view; afterwards the listener gets the new adapter, which may be
        // null.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
        }
        super.setAdapter(adapter);
        if (getAdapter() != null) {
            getAdapter().registerAdapterDataObserver(mAdapterDataObserver);
        }
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(getAdapter());
        }
    }

    @Override
    public void setLayoutManager(@Nullable final LayoutManager layout) {
        super.setLayoutManager(layout);
        // Checked after super so the animator in place is the one adjusted; with change animations
        // off, a changed item is rebound in place instead of cross-fading between two views.
        if (getItemAnimator() instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Replaces any previous listener, since only one is held.
     */
    public void setOnDataSetChangedListener(final OnDataSetChangedListener listener) {
        mOnDataSetChangedListener = listener;
    }

    @Override
    public void swapAdapter(@Nullable final Adapter adapter, final boolean removeAndRecycleExistingViews) {
        // Same observer hand-over and listener call as setAdapter, applied around swapAdapter.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
        }
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        if (getAdapter() != null) {
            getAdapter().registerAdapterDataObserver(mAdapterDataObserver);
        }
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(getAdapter());
        }
    }

    public interface OnDataSetChangedListener {

        void onDataSetChanged(Adapter adapter);
    }
}
