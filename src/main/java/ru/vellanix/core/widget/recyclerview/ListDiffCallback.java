package ru.vellanix.core.widget.recyclerview;

import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * {@link DiffUtil.Callback} over two lists of items. A null list is treated as empty.
 *
 * @see ListDiffCallback#areContentsTheSame(int, int)
 * @see ListDiffCallback#areItemsTheSame(Object, Object)
 */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {

    /**
     * Either list may be null; only the size methods handle that, since DiffUtil never asks for a
     * position in an empty list.
     */
    private final List<T> mOldItems;
    private final List<T> mNewItems;

    public ListDiffCallback(final List<T> oldItems, final List<T> newItems) {
        super();
        mOldItems = oldItems;
        mNewItems = newItems;
    }

    /**
     * Default implementation that calls {@link ObjectsCompat#equals(Object, Object)} method.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean areContentsTheSame(final int oldPosition, final int newPosition) {
        final T oldItem = mOldItems.get(oldPosition);
        final T newItem = mNewItems.get(newPosition);
        // Two null items count as equal here, so a null entry at the same spot produces no change.
        return ObjectsCompat.equals(oldItem, newItem);
    }

    @Override
    public final boolean areItemsTheSame(final int oldPosition, final int newPosition) {
        final T oldItem = mOldItems.get(oldPosition);
        final T newItem = mNewItems.get(newPosition);
        // Final so that subclasses compare the items themselves and never deal with positions.
        return this.areItemsTheSame(oldItem, newItem);
    }

    public abstract boolean areItemsTheSame(T oldItem, T newItem);

    /**
     * Default implementation that returns the new item.
     *
     * {@inheritDoc}
     */
    @Override
    public Object getChangePayload(final int oldPosition, final int newPosition) {
        // Handing over the new item as the payload lets a partial bind use the fresh data without
        // looking it up again.
        return mNewItems.get(newPosition);
    }

    @Override
    public final int getNewListSize() {
        return mNewItems == null ? 0 : mNewItems.size();
    }

    @Override
    public final int getOldListSize() {
        return mOldItems == null ? 0 : mOldItems.size();
    }

}
