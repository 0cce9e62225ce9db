/*
 * Tracks what the player shows by turning media-controller callbacks and a live-song feed into
 * relay values for playback state and current track. It also builds playlist rows by combining the
 * radio playlist, a one-minute tick, the chosen track and the favourites list. start opens every
 * subscription into mDisposablesOnStop and attaches to the current media controller. stop clears
 * those subscriptions, cancels any playlist download and hands over an empty holder. The relays
 * keep their last values across stop, so the next start resumes from them. Favourite toggles are
 * requests pushed into a relay and run on the io scheduler while started.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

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
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.player.ControllerUtility;
import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerHolder;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.rxjava.RxObserver;

final class PlayerModel implements PlayerContract.Model {
    /**
     * The tick period; the first tick fires at once, so the playlist is built as soon as the other
     * inputs exist and rebuilt each minute even if nothing else changed.
     */
    private static final int PLAYLIST_ITEM_REFRESH_TIME_MS = 60_000;

    private final MediaControllerProvider mMediaControllerProvider;
    private final RadioPlaylistProvider mRadioPlaylistProvider;
    private final LiveSongProvider mLiveSongProvider;
    private final PlaylistItemFactory mPlaylistItemFactory;
    private final ArtManager mArtManager;
    private final ItunesProvider mItunesProvider;

    /**
     * The three defaults let combineLatest in currentTrackWithoutImage emit immediately instead of
     * waiting for the first controller or live-song value.
     */
    private final BehaviorRelay<Track> mTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<Track> mLiveTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<PlaybackState> mStateRelay = BehaviorRelay.createDefault(PlaybackState.NOT_PLAYING);
    /**
     * It has no default, so hasValue tells whether any playlist has been built yet.
     */
    private final BehaviorRelay<List<PlaylistItem>> mPlaylistRelay = BehaviorRelay.create();

    /**
     * Holds the subscriptions made by start; stop calls clear, which disposes them but keeps the
     * container usable for the next start.
     */
    private final CompositeDisposable mDisposablesOnStop = new CompositeDisposable();

    /**
     * The controller that currently has mMediaControllerCallback registered, or null when there is
     * none.
     */
    @Nullable
    private MediaControllerCompat mMediaController;

    /**
     * Non-null only while a playlist download runs; updatePlaylist reads it to skip or restart a
     * download.
     */
    @Nullable
    private Disposable mPlaylistUpdateDisposable;

    private final FavouritesProvider mFavouritesProvider;

    /**
     * A PublishRelay keeps no value, so toggles requested before start or after stop are never
     * handled.
     */
    private final PublishRelay<Long> mToggleFavouriteRelay = PublishRelay.create();

    /**
     * A destroyed session is reported as a null state, which onMediaPlaybackStateChanged maps to
     * NOT_PLAYING; the track relay is left unchanged.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            PlayerModel.this.onMediaMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            PlayerModel.this.onMediaPlaybackStateChanged(state);
        }

        @Override
        public void onSessionDestroyed() {
            PlayerModel.this.onMediaPlaybackStateChanged(null);
        }
    };

    private final FavouritesAnalyticsHelper mFavouritesAnalyticsHelper;

    public PlayerModel(MediaControllerProvider mediaControllerProvider,
                       RadioPlaylistProvider playlistProvider,
                       LiveSongProvider liveSongProvider,
                       PlaylistItemFactory playlistItemFactory,
                       ArtManager artManager,
                       ItunesProvider itunesProvider,
                       FavouritesProvider favouritesProvider,
                       FavouritesAnalyticsHelper analyticsHelper) {
        Assertions.throwIfNull(mediaControllerProvider, playlistProvider, playlistItemFactory, artManager, artManager);
        Assertions.throwIfNull(itunesProvider, favouritesProvider, analyticsHelper);
        mMediaControllerProvider = mediaControllerProvider;
        mRadioPlaylistProvider = playlistProvider;
        mLiveSongProvider = liveSongProvider;
        mPlaylistItemFactory = playlistItemFactory;
        mArtManager = artManager;

        mItunesProvider = itunesProvider;

        mFavouritesProvider = favouritesProvider;
        mFavouritesAnalyticsHelper = analyticsHelper;
    }

    @Override
    public Flowable<Track> currentTrack() {
        // Art lookups run on the io scheduler, and LATEST keeps only the newest track when the
        // subscriber falls behind.
        return currentTrackWithoutImage()
                .observeOn(Schedulers.io())
                .flatMap(this::addArtUri)
                .toFlowable(BackpressureStrategy.LATEST);
    }

    private Observable<Track> addArtUri(Track track) {
        Assertions.throwIfNull(track);

        // NO_TRACK is passed through with no lookup.
        if (track == Track.NO_TRACK) {
            return Observable.just(track);
        }

        // Emits the track once: with the image URI if the lookup succeeds, or unchanged if it
        // fails or finds nothing, so a lookup error never ends the stream.
        return mArtManager
                .getAlbumArtUri(track.getSubtitle(), track.getTitle(), null)
                .onErrorComplete()
                .map(uri -> track.toBuilder().imageUri(uri).build())
                .defaultIfEmpty(track)
                .toObservable();
    }

    private Observable<Track> currentTrackWithoutImage() {
        // Each input is deduplicated, and the outer distinctUntilChanged drops repeats of the
        // chosen track, for example a new live song arriving while a non-live track is playing.
        return Observable.combineLatest(
                mStateRelay.distinctUntilChanged(),
                mTrackRelay.distinctUntilChanged(),
                mLiveTrackRelay.distinctUntilChanged(),
                PlayerModel::selectTrack
        ).distinctUntilChanged();
    }

    @Override
    public Maybe<String> itunesUrl(PlaylistItem playlistItem) {
        // Subtitle and title are the search terms. Only the first result is used, and no results
        // or a result without a view URL gives an empty Maybe, while search errors pass through.
        final String artist = playlistItem.getSubtitle();
        final String track = playlistItem.getTitle();
        return mItunesProvider
                .search(artist, track, null)
                .flatMapMaybe(items -> {
                    final ITunesItem item = items.length == 0
                            ? null
                            : items[0];

                    final String url = item == null ? null : item.getTrackViewUrl();
                    return url == null
                            ? Maybe.<String>empty()
                            : Maybe.just(url);
                });
    }

    @Override
    public Flowable<PlaybackState> playbackState() {
        // Controller callbacks can repeat a state; distinctUntilChanged emits each change once.
        return mStateRelay
                .toFlowable(BackpressureStrategy.LATEST)
                .distinctUntilChanged();
    }

    @Override
    public Flowable<List<PlaylistItem>> playlistItems() {
        // Emits nothing until the first playlist is built; later subscribers receive the last list
        // at once.
        return mPlaylistRelay.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public void start() {
        subscribeMediaController();
        subscribePlaylist();
        // A download starts only when no list was ever built, so a restart after stop reuses the
        // last list until new data arrives.
        updatePlaylistIfEmpty();
        subscribeLiveTrack();
        subscribeToggleFavouriteEvents();
    }

    @Override
    public void stop() {
        mDisposablesOnStop.clear();
        cancelPlaylistUpdate();
        // The controller callback is moved off the current controller whenever the holder's
        // controller differs from it.
        onMediaControllerUpdated(new MediaControllerHolder());
    }

    @Override
    public void togglePlayback() {
        final MediaControllerCompat mediaController = mMediaController;

        if (mediaController == null) {
            return;
        }

        final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        // The media id of the current item decides the branch. On the live stream the button
        // pauses or resumes. On any other item it switches to the live stream whatever the state,
        // so pressing play during a non-live item starts the live stream.
        final boolean isLive = MusicContentHelper.isLive(MusicContentHelper.getMediaId(mediaController));

        if (isLive) {
            if (ControllerUtility.isPlayingState(playbackState)) {
                mediaController.getTransportControls().pause();
            } else {
                mediaController.getTransportControls().play();
            }
        } else {
            mediaController.getTransportControls().playFromMediaId("ID_LIVE_STREAM", null);
        }
    }

    @Override
    public void togglePlaylistItemFavouriteStatus(long songId) {
        Log.d("PLAYLIST", "togglePlaylistItemFavouriteStatus");
        // The request is handled only while the subscription from subscribeToggleFavouriteEvents
        // is active.
        mToggleFavouriteRelay.accept(songId);
    }

    private void subscribeLiveTrack() {
        // Songs arrive on the main thread; each one also requests a non-forced playlist download
        // in onLiveTrackChanged.
        final Disposable liveTrackSubscription = mLiveSongProvider
                .liveSongs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLiveTrackChanged, SafeLog::log);
        mDisposablesOnStop.add(liveTrackSubscription);
    }

    private void subscribeMediaController() {
        final Disposable disposable = mMediaControllerProvider
                .mediaController()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMediaControllerUpdated, SafeLog::log);

        mDisposablesOnStop.add(disposable);
    }

    private void subscribePlaylist() {
        // The tick value itself is discarded in combinePlaylistInputs; only its timing matters.
        final Flowable<Long> ticks = Flowable.interval(0, PLAYLIST_ITEM_REFRESH_TIME_MS, TimeUnit.MILLISECONDS);

        final Flowable<Track> trackFlowable = currentTrackWithoutImage()
                .toFlowable(BackpressureStrategy.LATEST);

        final Flowable<List<RadioPlaylistItem>> favouriteItems = mFavouritesProvider.items()
                .subscribeOn(Schedulers.io());

        // combineLatest waits until all four inputs have emitted once, then rebuilds rows on io
        // whenever any input changes. An error from any input ends this subscription until the
        // next start.
        final Disposable disposable = Flowable
                .combineLatest(mRadioPlaylistProvider.lastItems(), ticks, trackFlowable, favouriteItems, PlayerModel::combinePlaylistInputs)
                .observeOn(Schedulers.io())
                .flatMapSingle(this::createPlaylistItem)
                .subscribe(mPlaylistRelay::accept, SafeLog::log);

        mDisposablesOnStop.add(disposable);
    }

    private void subscribeToggleFavouriteEvents() {

        final Disposable disposable = mToggleFavouriteRelay
                .observeOn(Schedulers.io())
                .flatMapCompletable(songId -> toggleFavourite(songId).onErrorComplete())
                .subscribe(RxObserver::ignore, SafeLog::log);

        mDisposablesOnStop.add(disposable);

        Log.d("PLAYLIST", "subscribeToggleFavouriteEvents");
    }

    private Completable toggleFavourite(long songId) {

        Log.d("PLAYLIST", "toggleFavourite");

        // A single snapshot of the favourites list, subscribed only when the removal branch
        // reaches it.
        final Observable<RadioPlaylistItem> favouriteItems = mFavouritesProvider
                .items()
                .firstElement()
                .flatMapObservable(Observable::fromIterable);

        // Used as the empty signal that sends the chain to the add branch.
        final Observable<RadioPlaylistItem> emptyException = Observable.error(new NoSuchElementException());

        // Finds the item with this song id in the latest radio playlist, reports it and adds it.
        // If the id is not in the playlist it completes without adding.
        final Completable add = mRadioPlaylistProvider
                .lastItems()
                .firstElement()
                .flatMapObservable(Observable::fromIterable)
                .filter(item -> item.getPlayedSongId() == songId)
                .firstElement()
                .doOnSuccess(mFavouritesAnalyticsHelper::reportAddToFavorites)
                .flatMapCompletable(mFavouritesProvider::addItem);

        // Remove the song if it is already a favourite, otherwise fall back to adding it.
        return mRadioPlaylistProvider
                .lastItems()
                .firstElement()
                .flatMapObservable(Observable::fromIterable)
                .filter(item -> item.getPlayedSongId() == songId)
                .firstElement()
                .flatMapObservable(item -> favouriteItems.filter(favourite -> favourite.hasSameSong(item)))
                .switchIfEmpty(emptyException::subscribe)
                .doOnNext(mFavouritesAnalyticsHelper::reportRemoveFromFavorites)
                .flatMapCompletable(mFavouritesProvider::removeItem)
                .onErrorResumeNext(throwable -> {
                    // No matching favourite, or the id missing from the playlist, both end as
                    // NoSuchElementException. For example, toggling a song that is not yet a
                    // favourite finds no match and runs add. Other errors pass through.
                    if (throwable instanceof NoSuchElementException) {
                        return add;
                    }

                    return Completable.error(throwable);
                });
    }

    /**
     * Turns one snapshot of playlist, current track and favourites into the displayed rows via the
     * factory.
     */
    private Single<List<PlaylistItem>> createPlaylistItem(PlaylistPipelineItem item) {
        Assertions.throwIfNull(item);

        return mPlaylistItemFactory.createItems(item.getRadioPlaylistItems(), item.getCurrentTrack(), item.getFavouriteItems());
    }

    private void onMediaControllerUpdated(MediaControllerHolder holder) {
        final MediaControllerCompat mediaController = holder.getMediaController();

        // Acts only when the controller changes: the callback moves from old to new, then the new
        // controller's current state and metadata are pushed, because the callback reports only
        // later changes. On null the relays keep their last values.
        if (mediaController != mMediaController) {
            tryUnregisterControllerCallback(mMediaController);
            mMediaController = mediaController;
            tryRegisterMediaControllerCallback(mMediaController);

            if (mediaController != null) {
                onMediaPlaybackStateChanged(mediaController.getPlaybackState());
                onMediaMetadataChanged(mediaController.getMetadata());
            }
        }
    }

    private void tryUnregisterControllerCallback(@Nullable MediaControllerCompat controller) {
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    private void tryRegisterMediaControllerCallback(@Nullable MediaControllerCompat controller) {
        if (controller != null) {
            controller.registerCallback(mMediaControllerCallback);
        }
    }

    private void onMediaPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
        // A null state counts as STATE_NONE, so it becomes NOT_PLAYING; STATE_ERROR becomes ERROR.
        final int stateCode = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();

        final PlaybackState playerState;

        if (ControllerUtility.isPlayingState(stateCode)) {
            playerState = PlaybackState.PLAYING;
        } else if (stateCode == PlaybackStateCompat.STATE_ERROR) {
            playerState = PlaybackState.ERROR;
        } else {
            playerState = PlaybackState.NOT_PLAYING;
        }

        mStateRelay.accept(playerState);
    }

    private void onMediaMetadataChanged(@Nullable MediaMetadataCompat meta) {
        // Missing metadata becomes NO_TRACK, which makes selectTrack fall back to the live track.
        final Track track = meta == null
                ? Track.NO_TRACK
                : Track.fromMediaMetadata(meta);

        onTrackChanged(track);
    }

    private void onLiveTrackChanged(Track track) {
        // Passing false leaves an already-running download alone instead of restarting it.
        updatePlaylist(false);

        mLiveTrackRelay.accept(track);
    }

    private void onTrackChanged(Track track) {
        // The check runs before accept, so only a different track forces a restarted download; the
        // same metadata sent twice triggers none.
        if (!ObjectsCompat.equals(mTrackRelay.getValue(), track)) {
            updatePlaylist(true);
        }

        mTrackRelay.accept(track);
    }

    /**
     * Also used as both the success and the error callback of the download, so the field returns
     * to null when the download ends either way.
     */
    private void cancelPlaylistUpdate() {
        if (mPlaylistUpdateDisposable != null) {
            mPlaylistUpdateDisposable.dispose();
        }

        mPlaylistUpdateDisposable = null;
    }

    private void updatePlaylistIfEmpty() {
        if (!mPlaylistRelay.hasValue()) {
            updatePlaylist(false);
        }
    }

    private void updatePlaylist(boolean refresh) {
        // With refresh true a running download is cancelled and restarted; with false the call
        // returns and the running one stays.
        if (mPlaylistUpdateDisposable != null) {
            if (refresh) {
                cancelPlaylistUpdate();
            } else {
                return;
            }
        }

        mPlaylistUpdateDisposable = mRadioPlaylistProvider
                .updateLastItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::cancelPlaylistUpdate, throwable -> cancelPlaylistUpdate());
    }

    private static Track selectTrack(@NonNull PlaybackState state, @NonNull Track track, @NonNull Track liveTrack) {
        Assertions.throwIfNull(state, track, liveTrack);

        // The live feed's track is shown when the controller has no track, or when a live
        // controller track is not playing. For example, paused on the live stream shows the feed's
        // song, while a playing non-live track is shown as is.
        return track == Track.NO_TRACK || (state != PlaybackState.PLAYING && track.isLive())
                ? liveTrack
                : track;
    }

    /**
     * The tick value is ignored, and favouriteItems is not null-checked, unlike the other two.
     */
    private static PlaylistPipelineItem combinePlaylistInputs(List<RadioPlaylistItem> radioPlaylist, long ignore, Track currentTrack, List<RadioPlaylistItem> favouriteItems) {
        Assertions.throwIfNull(radioPlaylist, currentTrack);

        return new PlaylistPipelineItem(radioPlaylist, currentTrack, favouriteItems);
    }

    @Data
    private static final class PlaylistPipelineItem {
        private final List<RadioPlaylistItem> radioPlaylistItems;
        private final Track currentTrack;
        private final List<RadioPlaylistItem> favouriteItems;

        public PlaylistPipelineItem(List<RadioPlaylistItem> radioPlaylistItems, Track currentTrack, List<RadioPlaylistItem> favouriteItems) {
            this.radioPlaylistItems = radioPlaylistItems;
            this.currentTrack = currentTrack;
            this.favouriteItems = favouriteItems;
        }
    }
}
