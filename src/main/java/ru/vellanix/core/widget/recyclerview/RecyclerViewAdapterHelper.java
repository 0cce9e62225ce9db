package ru.vellanix.core.widget.recyclerview;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.BiPredicate;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Static helpers only; the private constructor throws so that even a reflective call cannot create
 * an instance.
 */
public final class RecyclerViewAdapterHelper {

    private RecyclerViewAdapterHelper() {
        throw new Impossibru();
    }

    private static <T> DiffUtil.DiffResult diff(
            final List<T> oldItems,
            final List<T> newItems,
            final BiPredicate<T, T> areItemsSame
    ) {
        // newItems is left out of the check because a null list is diffed as empty.
        Assertions.throwIfNull(oldItems, areItemsSame);
        final ListDiffCallback<T> diff = new ListDiffCallback<T>(oldItems, newItems) {
            @Override
            public boolean areItemsTheSame(final T oldItem, final T newItem) {
                return areItemsSame.test(oldItem, newItem);
            }
        };
        return DiffUtil.calculateDiff(diff);
    }

    /**
     * Helper method meant to call right after you received a new list of items
     * to display on screen and want to notify {@link RecyclerView.Adapter} about
     * those changes.<br>
     * <br>
     * It not only synchronizes old items and new items, but also calculates
     * the difference between them and dispatches it to the adapter, so that
     * {@link RecyclerView} can animate the item changes.
     *
     * @param adapter an instance of your adapter. please note: never null.
     * @param oldItems a reference to a list where to store cached old items. please note: never null.
     * @param newItems a reference to a list with fresh new items to display on screen. please note: can be null.
     * @param areItemsSame this predicate used to compare old and new items. you have to implement it matching
     *                     your needs, e.g. check by id or some other property.
     *                     please note: never null.
     */
    public static <T> void setAdapterItems(
            /*@NonNull*/ final RecyclerView.Adapter<?> adapter,
            /*@NonNull*/ final List<T> oldItems,
            @Nullable final List<T> newItems,
            /*@NonNull*/ final BiPredicate<T, T> areItemsSame
    ) {
        Assertions.throwIfNull(adapter, oldItems, areItemsSame);
        // The diff has to be computed before oldItems is cleared, because the callback reads
        // oldItems by reference.
        final DiffUtil.DiffResult diff = diff(oldItems, newItems, areItemsSame);

        // The adapter's backing list must hold the new items before the updates are dispatched,
        // since the adapter may read item counts and bind rows while they are applied.
        oldItems.clear();
        if (newItems != null) oldItems.addAll(newItems);

        diff.dispatchUpdatesTo(adapter);
    }

    /**
     * Same as {@link #setAdapterItems(RecyclerView.Adapter, List, List, BiPredicate)}, but the
     * difference is calculated on the computation scheduler and applied on the main thread.
     * A pending calculation held by {@code disposable} is cancelled when a new one starts.
     *
     * @param adapter an instance of your adapter. please note: never null.
     * @param oldItems a reference to a list where to store cached old items. please note: never null.
     * @param newItems a reference to a list with fresh new items to display on screen. please note: can be null.
     * @param areItemsSame this predicate used to compare old and new items. you have to implement it matching
     *                     your needs, e.g. check by id or some other property.
     *                     please note: never null.
     * @param disposable holds the pending calculation. please note: never null.
     */
    public static <T> void setAdapterItemsAsync(
            /*@NonNull*/ final RecyclerView.Adapter<?> adapter,
            /*@NonNull*/ final List<T> oldItems,
            @Nullable final List<T> newItems,
            /*@NonNull*/ final BiPredicate<T, T> areItemsSame,
            /*@NonNull*/ final CompositeDisposable disposable
    ) {
        Assertions.throwIfNull(adapter, oldItems, areItemsSame, disposable);
        // Cancels a calculation still in flight, so a result computed from an outdated list is
        // never applied.
        disposable.clear();

        // The callback reads oldItems on the computation thread, so oldItems must not be changed
        // on the main thread until this result arrives.
        final Disposable diff = Single.fromCallable(() -> diff(oldItems, newItems, areItemsSame))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The finished subscription is removed so the container does not keep it after
                    // it has done its work.
                    disposable.clear();

                    oldItems.clear();
                    if (newItems != null) oldItems.addAll(newItems);

                    result.dispatchUpdatesTo(adapter);
                });

        // If the Single has already finished synchronously, this adds a disposed subscription,
        // which does no harm.
        disposable.add(diff);
    }

}
