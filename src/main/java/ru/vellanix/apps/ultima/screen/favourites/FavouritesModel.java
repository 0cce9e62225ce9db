/*
 * Backs the favourites screen by following the media session, the live stream's song and the
 * stored favourites, and exposing the shown track, playback state and display items as streams.
 * start subscribes to the controller provider, the favourites list, the live song and toggle
 * requests. stop disposes those subscriptions and passes a fresh holder to the controller update
 * path. Controller callbacks feed the state and track relays, which combine with the live-track
 * relay to choose the shown track. That choice, the favourites list and a periodic tick together
 * rebuild the display list through the item factory, while toggle ids remove matching favourites
 * on an io thread.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.player.ControllerUtility;
import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerHolder;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.rxjava.RxObserver;

final class FavouritesModel implements FavouritesContract.Model {

    private static final int PLAYLIST_ITEM_REFRESH_TIME_MS = 1000 * 60; // refresh time labels each 60 seconds

    private final MediaControllerProvider mMediaControllerProvider;
    private final LiveSongProvider mLiveSongProvider;
    private final FavouritesItemFactory mFavouritesItemFactory;
    private final ArtManager mArtManager;
    private final ItunesProvider mItunesProvider;
    private final FavouritesProvider mFavouritesProvider;
    private final FavouritesAnalyticsHelper mFavouritesAnalyticsHelper;

    /**
     * Starts as NO_TRACK so the combineLatest in currentTrackWithoutImage can emit before any
     * metadata arrives.
     */
    private final BehaviorRelay<Track> mTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    /**
     * Latest song reported by the live song provider, with the same default.
     */
    private final BehaviorRelay<Track> mLiveTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<PlaybackState> mStateRelay = BehaviorRelay.createDefault(PlaybackState.NOT_PLAYING);
    /**
     * Has no default, so playlistItems emits nothing until the first list is built. After that,
     * each new subscriber gets the latest list at once.
     */
    private final BehaviorRelay<List<PlaylistItem>> mPlaylistRelay = BehaviorRelay.create();
    /**
     * A publish relay keeps no value, so an id sent while the toggle subscription is not active is
     * dropped.
     */
    private final PublishRelay<Long> mToggleFavouriteRelay = PublishRelay.create();

    /**
     * Collects every subscription made by start so stop can end them together.
     */
    private final CompositeDisposable mDisposablesOnStop = new CompositeDisposable();

    /**
     * Controller that currently has mMediaControllerCallback registered; null when none does.
     */
    @Nullable
    private MediaControllerCompat mMediaController;

    /**
     * Routes session events into the relays. A destroyed session is handled like a null state,
     * which onMediaPlaybackStateChanged maps to NOT_PLAYING.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            FavouritesModel.this.onMediaMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            FavouritesModel.this.onMediaPlaybackStateChanged(state);
        }

        @Override
        public void onSessionDestroyed() {
            FavouritesModel.this.onMediaPlaybackStateChanged(null);
        }

    };

    public FavouritesModel(MediaControllerProvider mediaControllerProvider,
                           LiveSongProvider liveSongProvider,
                           FavouritesItemFactory favouritesItemFactory,
                           ArtManager artManager,
                           ItunesProvider itunesProvider,
                           FavouritesProvider favouritesProvider, FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
        Assertions.throwIfNull(mediaControllerProvider, favouritesItemFactory, artManager, artManager, itunesProvider);
        Assertions.throwIfNull(favouritesProvider, favouritesAnalyticsHelper);

        mMediaControllerProvider = mediaControllerProvider;
        mLiveSongProvider = liveSongProvider;
        mFavouritesItemFactory = favouritesItemFactory;
        mArtManager = artManager;
        mItunesProvider = itunesProvider;
        mFavouritesProvider = favouritesProvider;
        mFavouritesAnalyticsHelper = favouritesAnalyticsHelper;
    }

    /**
     * Art is looked up on an io thread for each newly chosen track. LATEST keeps only the newest
     * track when the consumer falls behind.
     */
    @Override
    public Flowable<Track> currentTrack() {
        return currentTrackWithoutImage()
                .observeOn(Schedulers.io())
                .flatMap(this::addArtUri)
                .toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * NO_TRACK passes through unchanged. For any other track, an error or empty lookup falls back
     * to the bare track, so exactly one track is emitted per call.
     */
    private Observable<Track> addArtUri(Track track) {
        Assertions.throwIfNull(track);
        if (track == Track.NO_TRACK) {
            return Observable.just(track);
        }
        return mArtManager.getAlbumArtUri(track.getSubtitle(), track.getTitle(), null)
                .onErrorComplete()
                .map(uri -> track.toBuilder().imageUri(uri).build())
                .defaultIfEmpty(track)
                .toObservable();
    }

    /**
     * Combiner for subscribePlaylist. The tick value is ignored; its only job is to trigger a new
     * emission so relative time labels get rebuilt.
     */
    private static PlaylistPipelineItem combinePlaylistInputs(List<RadioPlaylistItem> items, long ignore, Track currentTrack) {
        Assertions.throwIfNull(items, currentTrack);
        return new PlaylistPipelineItem(items, currentTrack);
    }

    private Single<List<PlaylistItem>> createPlaylistItem(PlaylistPipelineItem input) {
        Assertions.throwIfNull(input);
        return mFavouritesItemFactory.createItems(input.getFavouriteItems(), input.getCurrentTrack());
    }

    /**
     * The inner distinct filters drop repeated inputs. The outer one drops repeated selections,
     * for example a state change that leaves the same track chosen.
     */
    private Observable<Track> currentTrackWithoutImage() {
        return Observable.combineLatest(mStateRelay.distinctUntilChanged(),
                mTrackRelay.distinctUntilChanged(),
                mLiveTrackRelay.distinctUntilChanged(),
                FavouritesModel::selectTrack)
                .distinctUntilChanged();
    }

    /**
     * Searches with subtitle first and title second. Only the first result's track view url is
     * used; an empty result array or a missing url gives an empty Maybe. Search errors are passed
     * on unchanged.
     */
    @Override
    public Maybe<String> itunesUrl(String title, String subtitle) {
        return mItunesProvider.search(subtitle, title, null)
                .flatMapMaybe(items -> {
                    ITunesItem item = items.length == 0 ? null : items[0];
                    String url = item == null ? null : item.getTrackViewUrl();
                    return url == null ? Maybe.empty() : Maybe.just(url);
                });
    }

    @Override
    public Flowable<PlaybackState> playbackState() {
        // The relay has a default, so a subscriber gets the current state immediately; repeated
        // states are dropped.
        return mStateRelay.toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged();
    }

    @Override
    public Flowable<List<PlaylistItem>> playlistItems() {
        return mPlaylistRelay.toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * There is no guard against repeats, so calling start twice without stop subscribes every
     * source twice.
     */
    @Override
    public void start() {
        subscribeMediaController();
        subscribePlaylist();
        subscribeLiveTrack();
        subscribeToggleFavouriteEvents();
    }

    @Override
    public void stop() {
        // clear disposes the held subscriptions but leaves the container usable for the next
        // start.
        mDisposablesOnStop.clear();
        onMediaControllerUpdated(new MediaControllerHolder());
    }

    @Override
    public void togglePlayback() {
        // Does nothing while no controller is attached.
        if (mMediaController != null) {
            PlaybackStateCompat state = mMediaController.getPlaybackState();
            String mediaId = MusicContentHelper.getMediaId(mMediaController);
            // When the session already plays the live stream, this switches between pause and
            // play. Any other media id switches to live, whatever the current state.
            if (MusicContentHelper.isLive(mediaId)) {
                if (ControllerUtility.isPlayingState(state)) {
                    mMediaController.getTransportControls().pause();
                } else {
                    mMediaController.getTransportControls().play();
                }
            } else { // in other case start playing live
                mMediaController.getTransportControls().playFromMediaId(MusicContentHelper.MEDIA_ID_LIVE, null);
            }
        }
    }

    @Override
    public void togglePlaylistItemFavouriteStatus(long id) {
        mToggleFavouriteRelay.accept(id);
    }

    /**
     * Acts only when the controller instance changes. The callback is removed from the old
     * controller before being added to the new one, so it is never registered on both. The new
     * controller's current state and metadata are then pushed so the relays match it without
     * waiting for a callback.
     */
    private void onMediaControllerUpdated(MediaControllerHolder holder) {
        MediaControllerCompat controller = holder.getMediaController();
        if (controller != mMediaController) {
            tryUnregisterControllerCallback(mMediaController);
            mMediaController = controller;
            tryRegisterMediaControllerCallback(mMediaController);

            if (controller != null) {
                onMediaPlaybackStateChanged(controller.getPlaybackState()); // propagate current state
                onMediaMetadataChanged(controller.getMetadata());
            }
        }
    }

    // used for register/unregister MediaControllerCompat.Callback
    private void tryRegisterMediaControllerCallback(MediaControllerCompat controller) {
        if (controller != null) {
            controller.registerCallback(mMediaControllerCallback);
        }
    }

    // used for register/unregister MediaControllerCompat.Callback
    private void tryUnregisterControllerCallback(MediaControllerCompat controller) {
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    private void onMediaMetadataChanged(MediaMetadataCompat metadata) {
        // Null metadata, for example from an absent controller, maps to NO_TRACK.
        Track track = metadata == null ? Track.NO_TRACK : Track.fromMediaMetadata(metadata);
        mTrackRelay.accept(track);
    }

    private void onMediaPlaybackStateChanged(PlaybackStateCompat state) {
        // A null state counts as STATE_NONE. Any state ControllerUtility treats as playing maps to
        // PLAYING, STATE_ERROR maps to ERROR, and everything else maps to NOT_PLAYING.
        int stateRaw = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
        PlaybackState playbackState = ControllerUtility.isPlayingState(stateRaw)
                ? PlaybackState.PLAYING
                : stateRaw == PlaybackStateCompat.STATE_ERROR ? PlaybackState.ERROR : PlaybackState.NOT_PLAYING;
        mStateRelay.accept(playbackState);
    }

    /**
     * The session track wins unless it is NO_TRACK, or it is a live track while not playing; in
     * those cases the live song is shown. Example: a paused live stream shows liveTrack, while a
     * paused non-live track stays shown.
     */
    private static Track selectTrack(PlaybackState state, Track currentTrack, Track liveTrack) {
        Assertions.throwIfNull(state, currentTrack, liveTrack);
        return currentTrack == Track.NO_TRACK || (state != PlaybackState.PLAYING && currentTrack.isLive()) ?
                liveTrack
                : currentTrack;
    }

    private void subscribeLiveTrack() {
        // Songs are delivered on the main thread. An error is logged and ends this subscription.
        Disposable disposable = mLiveSongProvider.liveSongs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mLiveTrackRelay::accept, SafeLog::log);
        mDisposablesOnStop.add(disposable);
    }

    private void subscribeMediaController() {
        Disposable disposable = mMediaControllerProvider.mediaController()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMediaControllerUpdated, SafeLog::log);
        mDisposablesOnStop.add(disposable);
    }

    private void subscribePlaylist() {
        // The first tick fires at 0 ms, so a list is built as soon as the favourites and the track
        // have values; later ticks follow every 60,000 ms.
        Flowable<Long> redrawEvents = Flowable.interval(0, PLAYLIST_ITEM_REFRESH_TIME_MS, TimeUnit.MILLISECONDS);
        Flowable<Track> tracks = currentTrackWithoutImage().toFlowable(BackpressureStrategy.LATEST);
        // Favourites are read on io and item building also runs on io. flatMapSingle subscribes to
        // each build as it arrives, so several builds can be in flight at the same time.
        Disposable disposable = Flowable.combineLatest(mFavouritesProvider.items().subscribeOn(Schedulers.io()), redrawEvents, tracks, FavouritesModel::combinePlaylistInputs)
                .observeOn(Schedulers.io())
                .flatMapSingle(this::createPlaylistItem)
                .subscribe(mPlaylistRelay::accept, SafeLog::log);
        mDisposablesOnStop.add(disposable);
    }

    private void subscribeToggleFavouriteEvents() {
        // Each removal's errors are swallowed, so one failed toggle does not end the stream for
        // later ids.
        Disposable disposable = mToggleFavouriteRelay.observeOn(Schedulers.io())
                .flatMapCompletable(id -> toggleFavourite(id).onErrorComplete())
                .subscribe(RxObserver::ignore, SafeLog::log);
        mDisposablesOnStop.add(disposable);
    }

    /**
     * Takes the first favourites snapshot and finds the first entry with the matching played-song
     * id. It reports that entry to analytics and then removes it. An id with no match completes
     * without doing anything.
     */
    private Completable toggleFavourite(long id) {
        return mFavouritesProvider.items()
                .firstElement()
                .flatMapObservable(Observable::fromIterable)
                .filter(item -> item.getPlayedSongId() == id)
                .firstElement()
                .doOnSuccess(mFavouritesAnalyticsHelper::reportRemoveFromFavorites)
                .flatMapCompletable(mFavouritesProvider::removeItem)
                .onErrorComplete();
    }

    /**
     * Value pairing one favourites snapshot with the chosen track, used as the input of a single
     * list rebuild.
     */
    @Value
    @EqualsAndHashCode
    @ToString
    private static class PlaylistPipelineItem {
        List<RadioPlaylistItem> favouriteItems;
        Track currentTrack;
    }

}
