/*
 * Keeps the adapter's items in one list and replaces them through setItems, which passes that
 * list, this adapter and areItemsSame to RecyclerViewAdapterHelper so the computed diff reaches
 * the adapter as change notifications. In async mode the diff runs off the main thread and the
 * list changes only on the main thread when the result arrives, and a newer setItems call cancels
 * the pending one through mDisposable.
 */
package ru.vellanix.core.widget.recyclerview;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The helper clears and refills this list in place, so it must stay the same instance.
     */
    private final List<T> mItems = new ArrayList<>();
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private boolean mAsyncItemSetting;

    public SimpleListAdapter() {
        this(false);
    }

    public SimpleListAdapter(final boolean asyncItemSetting) {
        mAsyncItemSetting = asyncItemSetting;
    }

    protected abstract boolean areItemsSame(T oldItem, T newItem);

    protected T getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public final int getItemCount() {
        return mItems.size();
    }

    @Override
    public final void onBindViewHolder(final VH holder, final int position) {
        this.onBindViewHolder(holder, mItems.get(position), position);
    }

    protected abstract void onBindViewHolder(VH holder, T item, int position);

    /**
     * A null list clears all items.
     */
    public final void setItems(@Nullable final List<T> items) {
        if (mAsyncItemSetting) {
            RecyclerViewAdapterHelper.setAdapterItemsAsync(
                    this,
                    mItems,
                    items,
                    this::areItemsSame,
                    mDisposable
            );
        } else {
            RecyclerViewAdapterHelper.setAdapterItems(
                    this,
                    mItems,
                    items,
                    this::areItemsSame
            );
        }
    }

}
