package ru.vellanix.apps.ultima.providers.favorites;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

/**
 * The favourite songs, newest first.
 */
public interface FavouritesProvider {

    /**
     * Once this completes, the new list reaches every items() subscriber.
     */
    Completable addItem(RadioPlaylistItem item);

    /**
     * Fails with {@link java.util.NoSuchElementException} when the item is not a favourite.
     */
    Completable removeItem(RadioPlaylistItem item);

    /**
     * The current list, then every list after a change.
     */
    Flowable<List<RadioPlaylistItem>> items();

}
