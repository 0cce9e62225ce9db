/*
 * Turns stored favourite entries into display items for the favourites screen. createItems maps
 * each entry through createItem, which takes the title and artist from the entry's song. An entry
 * is marked as playing when it matches the current track by artist and title; otherwise it is
 * labelled with a relative time measured against the time provider's clock. Each item carries two
 * lazy art sources: a lookup through the art manager that stores what it finds in the shared cache
 * under the played-song id, and a deferred read of that same cache.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.res.Resources;
import android.util.LruCache;

import androidx.core.util.ObjectsCompat;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public final class FavouritesItemFactory {

    private final Resources mResources;
    private final ArtManager mArtManager;
    /**
     * Art cache keyed by played-song id. Each item's art lookup fills it and its cached source
     * reads from it, so a later rebuild of the list can show art found earlier.
     */
    private final LruCache<Long, ArtUri> mImageCache;

    /**
     * Holds one formatter per thread, created the first time that thread asks. createItem resets
     * the reference time before every format, so each thread's labels depend only on its own
     * calls.
     */
    private final ThreadLocal<PrettyTime> mPrettyTimeThreadLocal = prettyTimeThreadLocal();

    private TimeProvider mTimeProvider;

    public FavouritesItemFactory(Resources resources, ArtManager artManager, TimeProvider timeProvider, LruCache<Long, ArtUri> imageCache) {
        Assertions.throwIfNull(resources, artManager, timeProvider, imageCache);
        mResources = resources;
        mArtManager = artManager;
        mTimeProvider = timeProvider;
        mImageCache = imageCache;
    }

    /**
     * Builds one display item. The played-song id serves as both the item id and the art cache
     * key. The title and subtitle stay null when the entry has no song.
     */
    private PlaylistItem createItem(RadioPlaylistItem favouriteItem, Track currentTrack) {
        long id = favouriteItem.getPlayedSongId();
        Song song = favouriteItem.getSong();
        String title = song == null ? null : song.getTitle();
        String subtitle = song == null
                ? null : song.getArtist();
        PrettyTime prettyTime = mPrettyTimeThreadLocal.get();
        // The reference is set to the provider's current time before formatting, so a timestamp
        // three minutes older than that reference formats as a past relative phrase.
        prettyTime.setReference(new Date(mTimeProvider.getTimeMs()));
        Date timestamp = favouriteItem.getTimestamp();
        // NO_TRACK never counts as playing, so no entry is marked while there is no track.
        boolean isPlaying = currentTrack != Track.NO_TRACK && isSameTrack(favouriteItem, currentTrack);
        // A playing entry shows the "play now" string resource instead of a time label. A missing
        // timestamp leaves this second subtitle null.
        String subtitle2 = isPlaying
                ? mResources.getString(R.string.playlist_play_now)
                : timestamp == null ? null : prettyTime.format(timestamp);

        // Artist is passed before title. Errors turn into an empty result, so a failed lookup
        // simply yields no art. A found uri is cached under id. Nothing runs until the item's
        // consumer subscribes.
        Maybe<ArtUri> artUri = mArtManager.getAlbumArtUri(subtitle, title, null)
                .onErrorComplete()
                .doOnSuccess(uri -> {
                    mImageCache.put(id, uri);
                });
        // Deferred so the cache is read at subscription time rather than at build time; art stored
        // after the item was created is still picked up.
        Maybe<ArtUri> cachedUri = Maybe.defer(() -> {
            ArtUri uri = mImageCache.get(id);
            return uri == null ? Maybe.empty() : Maybe.just(uri);
        });

        return new PlaylistItem(id, title, subtitle, subtitle2, isPlaying, artUri, cachedUri, true);
    }

    /**
     * Compares the song's artist with the track's subtitle and the song's title with the track's
     * title, using null-tolerant equality. An entry without a song never matches.
     */
    private static boolean isSameTrack(RadioPlaylistItem favouriteItem, Track currentTrack) {
        Assertions.throwIfNull(favouriteItem, currentTrack);
        Song song = favouriteItem.getSong();
        return song != null &&
                ObjectsCompat.equals(song.getArtist(), currentTrack.getSubtitle())
                && ObjectsCompat.equals(song.getTitle(), currentTrack.getTitle());
    }

    private static ThreadLocal<PrettyTime> prettyTimeThreadLocal() {
        return new ThreadLocal<PrettyTime>() {
            @Override
            protected PrettyTime initialValue() {
                return new PrettyTime();
            }
        };
    }

    /**
     * Flattens the list into single entries, maps each in order and collects the results back into
     * one list, so an empty input gives an empty list. Every entry is compared against the same
     * currentTrack. The mapping runs on whichever thread subscribes.
     */
    public Single<List<PlaylistItem>> createItems(List<RadioPlaylistItem> favouriteItems, Track currentTrack) {
        Assertions.throwIfNull(favouriteItems, currentTrack);
        return Observable.just(favouriteItems).flatMap(Observable::fromIterable).map(item -> createItem(item, currentTrack)).toList();
    }

}
