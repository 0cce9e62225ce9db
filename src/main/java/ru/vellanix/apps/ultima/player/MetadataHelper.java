/*
 * Keeps a map from media id to MediaMetadataCompat and tells a listener which metadata is current,
 * filling in album art when it is missing. Metadata enters the map from init, from the player
 * through onMetadataChangedByPlayer, and from a live-broadcast song stream subscribed at
 * construction. Live updates are forwarded only while the last notified item has a live media id.
 * Each notification cancels any art load in flight and may start a new one on the io scheduler;
 * its result arrives on the main thread and is stored and notified again. shutdown clears the map
 * and pending art work but keeps the live subscription, and destroy also ends that.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import ru.vellanix.apps.ultima.providers.art.AlbumArt;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongObserver;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.rxjava.RxObserver;

final class MetadataHelper {
    private final Context mContext;
    private final ArtManager mArtManager;
    private final MetadataLitener mListener;
    /**
     * Keyed by media id; newer metadata replaces an entry whole.
     */
    private final Map<String, MediaMetadataCompat> mMetadataMap = new ArrayMap<>();
    /**
     * Holds at most the current art load, because every notification clears it before loadArt adds
     * one.
     */
    private final CompositeDisposable mMetadataSubscription = new CompositeDisposable();
    private final CompositeDisposable mLiveSongSubscription = new CompositeDisposable();
    private final Flowable<MediaMetadataCompat> mLiveSongMetadataSource;
    /**
     * Last metadata passed to the listener, possibly null; its media id decides whether live songs
     * are forwarded.
     */
    private MediaMetadataCompat mLastNotificationMetadata;
    /**
     * Newest live song, reapplied by init to a freshly loaded map.
     */
    private MediaMetadataCompat mLiveSongCachedMetadata;

    public MetadataHelper(Context context, ArtManager artManager, MetadataLitener listener) {
        Assertions.throwIfNull(context, artManager, listener);


        mContext = context;
        mArtManager = artManager;
        mListener = listener;

        // NO_METADATA markers are dropped, so only real song metadata reaches
        // onLiveSongMetadataReceived.
        mLiveSongMetadataSource = LiveBroadcastSongObserver.asFlowable(context, true, true)
                .filter(metadata -> metadata != LiveBroadcastSongObserver.NO_METADATA);
        subscribeLiveSongMetadata();
    }

    /**
     * Copies the metadata and adds whichever of the art URI, bitmap and icon are non-null, leaving
     * other keys as they were.
     */
    private static MediaMetadataCompat addArt(MediaMetadataCompat metadata, Uri artUri, Bitmap art, Bitmap icon) {
        Assertions.throwIfNull(metadata);
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder(metadata);

        if (artUri != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri.toString());
        }

        if (art != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        }

        if (icon != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);
        }

        return metadataBuilder.build();
    }

    private static boolean hasTitle(MediaMetadataCompat compat) {
        Assertions.throwIfNull(compat);
        return compat.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /**
     * Art counts as present only when all three art keys exist; a single missing key triggers a
     * load.
     */
    private static boolean hasArt(MediaMetadataCompat compat) {
        Assertions.throwIfNull(compat);
        return compat.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
                && compat.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
                && compat.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
    }

    /**
     * Compares title and subtitle only, null-safe through TextUtils.equals.
     */
    private static boolean isSongChanged(MediaDescriptionCompat oldSong, MediaDescriptionCompat newSong) {
        return !TextUtils.equals(oldSong.getTitle(), newSong.getTitle()) || !TextUtils.equals(oldSong.getSubtitle(), newSong.getSubtitle());
    }

    private void cancelMetadataSubscription() {
        mMetadataSubscription.clear();
    }

    private void cancelLiveSongSubscription() {
        mLiveSongSubscription.clear();
    }

    /**
     * The callback captures the metadata the load started from, so the art is merged into that
     * item.
     */
    private Consumer<AlbumArt> createArtLoadedCallback(MediaMetadataCompat metadata) {
        Assertions.throwIfNull(metadata);
        return art -> {
            MediaMetadataCompat updatedMetadata = addArt(metadata, art.getUri(), art.getArt(), art.getIcon());
            storeMetadataAndNotify(updatedMetadata);
        };
    }

    /**
     * A stored art URI is loaded directly. Otherwise artist falls back from ARTIST to ALBUM_ARTIST
     * to the description subtitle, title falls back from TITLE to the description title, and
     * nothing is loaded if artist, title and album are all empty.
     */
    private void loadArt(MediaMetadataCompat metadata) {

        final String url = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        Maybe<AlbumArt> source;
        if (TextUtils.isEmpty(url)) {
            //Load art using artist-title keys
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            if (TextUtils.isEmpty(artist)) {
                artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                if (TextUtils.isEmpty(artist)) {
                    CharSequence sequence = metadata.getDescription().getSubtitle();
                    artist = sequence == null ? null : sequence.toString();
                }
            }
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (TextUtils.isEmpty(title)) {
                CharSequence sequence = metadata.getDescription().getTitle();
                title = sequence == null ? null : sequence.toString();
            }
            String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);

            if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(title) && TextUtils.isEmpty(album)) {
                //There is nothing to get art
                source = Maybe.empty();
            } else {
                source = mArtManager.getAlbumArt(artist, title, album);
            }

        } else {
            //Load art by URL
            Uri uri = Uri.parse(url);
            source = mArtManager.getAlbumArt(uri).toMaybe();
        }

        // Errors are only logged, and the item already notified stays without art.
        Disposable subscription = source
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createArtLoadedCallback(metadata), SafeLog::log);
        mMetadataSubscription.add(subscription);
    }

    /**
     * The listener is called even for null, which marks that there is no current item. Art is
     * fetched only for metadata that has a title but incomplete art.
     */
    private void notifyMetadataChanged(MediaMetadataCompat metadata) {
        cancelMetadataSubscription();

        mListener.onMetadataChanged(metadata);
        mLastNotificationMetadata = metadata;
        if (metadata != null) {

            final boolean hasTitle = hasTitle(metadata);
            final boolean hasArt = hasArt(metadata);
            if (hasTitle && !hasArt) {
                loadArt(metadata);
            }
        }
    }

    /**
     * A live song replaces the stored entry for its media id only when its title or subtitle
     * differ. The listener is told only if the last notified item has a live media id.
     */
    private void onLiveSongMetadataReceived(MediaMetadataCompat metadata) {
        mLiveSongCachedMetadata = metadata;

        String mediaId = metadata.getDescription().getMediaId();
        MediaMetadataCompat oldMetadata = mMetadataMap.get(mediaId);
        MediaDescriptionCompat oldSong = oldMetadata == null ? null : oldMetadata.getDescription();
        boolean songChanged = oldSong == null || isSongChanged(oldSong, metadata.getDescription());

        if (songChanged) {
            mMetadataMap.put(mediaId, metadata);

            if (mLastNotificationMetadata != null) {
                MediaDescriptionCompat lastNotificationSong = mLastNotificationMetadata.getDescription();
                mediaId = lastNotificationSong.getMediaId();
                boolean isLive = MusicContentHelper.isLive(mediaId);
                if (isLive) {
                    notifyMetadataChanged(metadata);
                }
            }
        }
    }

    private void scheduleLiveSongMetadataUpdate() {
        // Items and errors from this second stream are discarded.
        LiveBroadcastSongObserver.asFlowable(mContext, false, true).subscribe(RxObserver::ignore, RxObserver::ignore);
    }

    /**
     * Stores the metadata under the media id from its description, then notifies, which also
     * restarts art loading.
     */
    private void storeMetadataAndNotify(MediaMetadataCompat metadata) {
        String mediaId = metadata.getDescription().getMediaId();
        mMetadataMap.put(mediaId, metadata);
        notifyMetadataChanged(metadata);
    }

    private void subscribeLiveSongMetadata() {
        // Handled on the main thread, the same thread that receives art results.
        Disposable disposable = mLiveSongMetadataSource
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLiveSongMetadataReceived, SafeLog::log);
        mLiveSongSubscription.add(disposable);
    }

    public void destroy() {
        // Unlike shutdown, it also drops the cached live song and ends the live subscription.
        shutdown();
        mLiveSongCachedMetadata = null;
        cancelLiveSongSubscription();
    }

    public MediaMetadataCompat getMetadata(String mediaId) {
        Assertions.throwIfNull(mediaId);
        // Returns null for an unknown id.
        return mMetadataMap.get(mediaId);
    }

    public void init(Map<String, MediaMetadataCompat> metadataMap) {
        // Replaces the whole map, treating null as empty, then overlays the cached live song only
        // if its media id is already a key, and resubscribes to live updates.
        mMetadataMap.clear();
        if (metadataMap != null) {
            mMetadataMap.putAll(metadataMap);
        }

        //Update live song metadata
        if (mLiveSongCachedMetadata != null) {
            String liveSongMediaId = mLiveSongCachedMetadata.getDescription().getMediaId();
            if (mMetadataMap.containsKey(liveSongMediaId)) {
                mMetadataMap.put(liveSongMediaId, mLiveSongCachedMetadata);
            }
        }

        cancelLiveSongSubscription();
        subscribeLiveSongMetadata();
    }

    public void notifyMetadata(String mediaId) {
        Assertions.throwIfNull(mediaId);
        MediaMetadataCompat metadata = mMetadataMap.get(mediaId);
        // An unknown id notifies null, the same as notifyNoMetadata.
        notifyMetadataChanged(metadata);
    }

    public void notifyNoMetadata() {
        notifyMetadataChanged(null);
    }

    public void onMetadataChangedByPlayer(MediaMetadataCompat metadata) {
        // Non-live ids are ignored. For a live id the metadata is stored and notified only when
        // the title or subtitle changed, and a live-song refresh is then requested; a repeat of
        // the same song does nothing.
        String mediaId = metadata.getDescription().getMediaId();
        boolean isLive = MusicContentHelper.isLive(mediaId);

        if (isLive) {
            boolean songChanged;
            MediaMetadataCompat oldMetadata = mMetadataMap.get(mediaId);
            MediaDescriptionCompat oldSong = oldMetadata == null ? null : oldMetadata.getDescription();
            songChanged = oldSong == null || isSongChanged(oldSong, metadata.getDescription());
            if (songChanged) {
                storeMetadataAndNotify(metadata);
                scheduleLiveSongMetadataUpdate();
            }
        }
    }

    public void shutdown() {
        // Keeps the live subscription and cached live song, so a later init can reapply them.
        mMetadataMap.clear();
        cancelMetadataSubscription();
        mLastNotificationMetadata = null;
    }

    /**
     * Receives each metadata the helper makes current, including null when there is none.
     */
    interface MetadataLitener {
        void onMetadataChanged(MediaMetadataCompat metadata);
    }
}
