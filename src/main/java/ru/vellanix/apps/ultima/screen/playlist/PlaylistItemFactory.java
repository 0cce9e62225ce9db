/*
 * Turns raw radio playlist entries into display items. createItems trims the list so it starts at
 * the currently playing track, then builds one item per entry, giving the current track a "play
 * now" status and the others a relative time, and flagging entries that match a favourite. Each
 * item carries a lazy art lookup that stores results in a shared LRU cache keyed by played-song
 * id, plus a deferred read of that cache.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import android.content.res.Resources;
import android.util.LruCache;

import androidx.core.util.ObjectsCompat;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.Lists;

public final class PlaylistItemFactory {

  private final Resources mResources;
  private final ArtManager mArtManager;
  private TimeProvider mTimeProvider;
  private final LruCache<Long, ArtUri> mImageCache;
  /**
   * PrettyTime holds a mutable reference time, so each thread gets its own instance.
   */
  private final ThreadLocal<PrettyTime> mPrettyTimeThreadLocal;

  public PlaylistItemFactory(Resources resources, ArtManager artManager, TimeProvider timeProvider, LruCache<Long, ArtUri> imageCache) {
    Assertions.throwIfNull(resources, artManager, timeProvider, imageCache);
    mPrettyTimeThreadLocal = prettyTimeThreadLocal();
    mResources = resources;
    mArtManager = artManager;
    mTimeProvider = timeProvider;
    mImageCache = imageCache;
  }

  private PlaylistItem createItem(RadioPlaylistItem radioPlaylistItem, Track currentTrack, List<RadioPlaylistItem> favouriteItems) {
    final long id = radioPlaylistItem.getPlayedSongId();

    final Song song = radioPlaylistItem.getSong();
    final String title = song == null ? null : song.getTitle();
    final String subtitle = song == null ? null : song.getArtist();

    PrettyTime prettyTime = mPrettyTimeThreadLocal.get();
    // Reset for every item, so relative strings are measured from the provider's current time, not
    // from when this thread's instance was made.
    prettyTime.setReference(new Date(mTimeProvider.getTimeMs()));

    final Date timestamp = radioPlaylistItem.getTimestamp();
    // NO_TRACK is compared by identity; with it no entry is highlighted.
    final boolean highlightStatus = currentTrack != Track.NO_TRACK && isSameTrack(radioPlaylistItem, currentTrack);
    final String status;
    if (highlightStatus) {
      status = mResources.getString(R.string.playlist_play_now);
    } else {
      // A missing timestamp leaves the status null.
      status = timestamp == null ? null : prettyTime.format(timestamp);
    }
    final Maybe<ArtUri> image = mArtManager.getAlbumArtUri(subtitle, title, /* album */ null)
            .onErrorComplete()
            .doOnSuccess(artUri -> mImageCache.put(id, artUri));
    // Deferred so the cache is read at subscription time and sees art stored by an earlier lookup
    // for the same id.
    final Maybe<ArtUri> cachedImage = Maybe.defer(() -> {
      final ArtUri artUri = mImageCache.get(id);
      return artUri == null ? Maybe.empty() : Maybe.just(artUri);
    });

    // The item is liked when any favourite has the same song.
    boolean isLiked = Lists.indexOf(favouriteItems, r -> r.hasSameSong(radioPlaylistItem)) != -1;
    return new PlaylistItem(id, title, subtitle, status, highlightStatus, image, cachedImage, isLiked);
  }

  private static boolean isSameTrack(RadioPlaylistItem radioPlaylistItem, Track currentTrack) {
    Assertions.throwIfNull(radioPlaylistItem, currentTrack);
    final Song song = radioPlaylistItem.getSong();
    if (song == null) {
      return false;
    }
    // Artist is matched against the track's subtitle and title against its title, both null-safe;
    // an entry without a song never matches.
    return ObjectsCompat.equals(song.getArtist(), currentTrack.getSubtitle())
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

  private static List<RadioPlaylistItem> trimToCurrent(List<RadioPlaylistItem> radioPlaylistItems,
                                                       Track currentTrack) {
    Assertions.throwIfNull(radioPlaylistItems, currentTrack);
    if (currentTrack == Track.NO_TRACK) {
      return radioPlaylistItems;
    }
    // Stays true until the first matching entry; from then on every entry is kept. For entries A,
    // B, C with current track B the result is B, C.
    boolean beforeCurrentTrack = true;
    List<RadioPlaylistItem> result = new ArrayList<>(radioPlaylistItems.size());
    for (RadioPlaylistItem radioPlaylistItem : radioPlaylistItems) {
      if (isSameTrack(radioPlaylistItem, currentTrack)) {
        beforeCurrentTrack = false;
      }
      if (!beforeCurrentTrack) {
        result.add(radioPlaylistItem);
      }
    }
    // When no entry matches, the untrimmed list is returned, so a current track absent from the
    // list keeps all entries.
    return beforeCurrentTrack ? radioPlaylistItems : result;
  }

  public Single<List<PlaylistItem>> createItems(List<RadioPlaylistItem> radioPlaylistItems,
                                                Track currentTrack,
                                                List<RadioPlaylistItem> favouriteItems) {
    Assertions.throwIfNull(radioPlaylistItems, currentTrack);
    // No scheduler is applied, so trimming and item creation run on the subscriber's thread.
    return Observable.just(radioPlaylistItems)
            .map(listItems -> trimToCurrent(listItems, currentTrack))
            .flatMap(Observable::fromIterable)
            .map(radioPlaylistItem -> createItem(radioPlaylistItem, currentTrack, favouriteItems))
            .toList();
  }
}
