package ru.vellanix.apps.ultima.providers;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

/**
 * The station's playlist, newest first.
 */
public interface RadioPlaylistProvider {

    /**
     * The item on air, fetched anew on each subscription; empty when nothing is on air.
     */
    Maybe<RadioPlaylistItem> currentItem();

    /**
     * The last fetched list at once, then each list fetched later.
     */
    Flowable<List<RadioPlaylistItem>> lastItems();

    /**
     * Fetches the list and publishes it to {@link #lastItems()}.
     */
    Completable updateLastItems();

}
