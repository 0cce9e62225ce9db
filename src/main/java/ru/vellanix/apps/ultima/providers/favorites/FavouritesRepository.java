/*
 * Keeps the user's favourite radio tracks in a Room database and publishes the whole list through
 * a BehaviorRelay. Each add or remove writes through the DAO, then reloads and republishes the
 * full list, all under a lock on the relay so one reload cannot interleave with another write. The
 * first subscription to items triggers the initial load; later subscribers get the last published
 * list from the relay. The conversions map RadioPlaylistItem to the stored entity and back,
 * stamping the favourite time from the TimeProvider.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public final class FavouritesRepository implements FavouritesProvider {

    private static final String DB_NAME = "favourites-database";

    /**
     * Holds the latest list so each new subscriber receives it at once; it is also the lock object
     * for every write-and-republish step.
     */
    private final BehaviorRelay<List<RadioPlaylistItem>> mItemsRelay;
    private final FavouritesDatabase mFavouritesDatabase;
    private final TimeProvider mTimeProvider;
    /**
     * Flipped by the first subscriber, so the database is read into the relay only once from
     * items.
     */
    private final AtomicBoolean mRelayInitialized;

    public FavouritesRepository(final Context context, final TimeProvider timeProvider) {
        super();

        mItemsRelay = BehaviorRelay.create();
        mRelayInitialized = new AtomicBoolean(false);

        Assertions.throwIfNull(context, timeProvider);
        // Room's builder rejects queries on the main thread by default, so the DAO calls in this
        // class must run off the main thread.
        mFavouritesDatabase = Room.databaseBuilder(context, FavouritesDatabase.class, DB_NAME)
                .build();
        mTimeProvider = timeProvider;
    }

    @NonNull
    private List<RadioPlaylistItem> getItems() {
        // Runs the query synchronously on the calling thread and converts each row; blockingGet
        // returns at once because the source is an in-memory list.
        return Observable.fromIterable(mFavouritesDatabase.favouritePlaylistItemsDao()
                    .getFavouritePlaylistItems())
                .map(FavouritesRepository::toRadioPlaylistItem)
                .toList()
                .blockingGet();
    }

    private void publishItems() {
        mItemsRelay.accept(getItems());
    }

    @NonNull
    private FavouritePlaylistItem toFavouritePlaylistItem(final @NonNull RadioPlaylistItem radioPlaylistItem) {
        Assertions.throwIfNull(radioPlaylistItem);

        final Song song = radioPlaylistItem.getSong();
        final String songArtist = (song == null ? null : song.getArtist());
        final String songTitle = (song == null ? null : song.getTitle());
        // A missing air timestamp is stored as 0, which reads back as a Date at the epoch rather
        // than as null.
        final long airTime = (radioPlaylistItem.getTimestamp() == null
                ? 0L : radioPlaylistItem.getTimestamp().getTime());
        // favouriteTimestamp is the current time, so re-adding an existing track replaces its row
        // and moves it to the top of the list, which is ordered by that field descending.
        return new FavouritePlaylistItem(radioPlaylistItem.getPlayedSongId(), airTime,
                mTimeProvider.getTimeMs(), songArtist, songTitle);
    }

    @NonNull
    private static RadioPlaylistItem toRadioPlaylistItem(final @NonNull FavouritePlaylistItem favouritePlaylistItem) {
        Assertions.throwIfNull(favouritePlaylistItem);

        final Date date = new Date(favouritePlaylistItem.getAirTimestamp());
        final Song song = new Song(favouritePlaylistItem.getArtist(),
                favouritePlaylistItem.getTitle());
        return new RadioPlaylistItem(favouritePlaylistItem.getPlayedSongId(), date, song);
    }

    @NonNull
    @Override
    public Completable addItem(final RadioPlaylistItem item) {
        Log.d("PLAYLIST", "addItem");
        // Nothing runs until the Completable is subscribed, and the work happens on the
        // subscribing thread.
        return Completable.fromAction(() -> {
            synchronized (mItemsRelay) {
                mFavouritesDatabase.favouritePlaylistItemsDao()
                        .insert(toFavouritePlaylistItem(item));
                publishItems();
            }
        });
    }

    public void close() {
        mFavouritesDatabase.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public Flowable<List<RadioPlaylistItem>> items() {
        // LATEST keeps only the newest list for a slow subscriber and drops the lists in between.
        return mItemsRelay.toFlowable(BackpressureStrategy.LATEST)
                .doOnSubscribe(subscription -> {
                    // Load from the database only for the first subscriber
                    if (!mRelayInitialized.getAndSet(true)) {
                        // Loading under the same lock as the writes stops a concurrent add or
                        // remove from being overtaken by this older snapshot.
                        synchronized (mItemsRelay) {
                            publishItems();
                        }
                    }
                });
    }

    @NonNull
    @Override
    public Completable removeItem(@NonNull final RadioPlaylistItem item) {
        return Completable.fromAction(() -> {
            synchronized (mItemsRelay) {
                if (mFavouritesDatabase.favouritePlaylistItemsDao()
                        .delete(toFavouritePlaylistItem(item)) > 0) {
                    publishItems();
                } else {
                    // Reaches the subscriber as onError when no row had that id, and the relay
                    // keeps its previous list.
                    throw new NoSuchElementException();
                }
            }
        });
    }
}
