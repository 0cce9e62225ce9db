/*
 * Drives the player screen. It subscribes to the model's current track, playback state and
 * playlist streams, moves each emission onto the Android main thread and pushes it into the view.
 * It also turns user taps into model calls or router navigation. All subscriptions live in one
 * CompositeDisposable: start() adds the three long-lived ones and stop() clears them, so the two
 * are meant to be called in pairs, and a second start() without stop() subscribes twice. Stream
 * errors go to SafeLog.log, and one-off work started by the share and actions taps sits in the
 * same container, so stop() cancels it as well.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

final class PlayerPresenter implements PlayerContract.Presenter {

    /**
     * Upper bound on the iTunes link lookup; after 2000 ms the lookup is dropped and its error is
     * replaced by an empty string.
     */
    private static final int ITUNES_URL_TIMEOUT_MS = 2_000;

    /**
     * Shared by every subscription made here; clear() disposes them but leaves the container
     * usable, so start() can add to it again after stop().
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    private final PlayerContract.View mView;
    private final PlayerContract.Model mModel;
    private final MainRouter mRouter;
    private final SharedTextProvider mSharedTextProvider;

    /**
     * Only stores its collaborators; no subscription starts until start() is called.
     */
    public PlayerPresenter(@NonNull final PlayerContract.View view,
                           @NonNull final PlayerContract.Model model,
                           @NonNull final MainRouter router,
                           @NonNull final SharedTextProvider sharedTextProvider) {
        Assertions.throwIfNull(view, model, router);
        mView = view;
        mModel = model;
        mRouter = router;
        mSharedTextProvider = sharedTextProvider;
    }

    private void onCurrentTrackChanged(@NonNull final Track track) {
        Assertions.throwIfNull(track);

        // Only the track's image is used here, as the view's background.
        mView.setBackgroundImageUri(track.getImageUri());
    }

    private void onPlaybackState(@NonNull final PlaybackState state) {
        Assertions.throwIfNull(state);

        // ERROR is shown the same as NOT_PLAYING, so the view falls back to its paused state when
        // playback fails; any other enum value reaches default and throws Impossibru.
        switch (state) {
            case PLAYING:
                mView.showPlayingState();
                break;

            case NOT_PLAYING:
            case ERROR:
                mView.showPausedState();
                break;

            default:
                throw new Impossibru();
        }
    }

    private void onPlaylistChanged(@NonNull final List<PlaylistItem> items) {
        Assertions.throwIfNull(items);
        mView.setPlaylistItems(items);
    }

    private void subscribeCurrentTrack() {
        // observeOn comes before subscribe so the view is touched only on the main thread,
        // whatever thread the model emits on.
        mDisposables.add(mModel.currentTrack()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCurrentTrackChanged, SafeLog::log));
    }

    private void subscribePlaybackState() {
        mDisposables.add(mModel.playbackState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlaybackState, SafeLog::log));
    }

    private void subscribePlaylist() {
        mDisposables.add(mModel.playlistItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlaylistChanged, SafeLog::log));
    }

    @Override
    public void destroy() {
        //nothing
    }

    @Override
    public void onAlarmButtonClick() {
    }

    @Override
    public void onDislikeButtonClick() {
        // TODO dislike
    }

    @Override
    public void onEqualizerButtonClick() {
    }

    @Override
    public void onFavourites() {
        mRouter.openFavourites();
    }

    @Override
    public void onLikeButtonClick() {
        // TODO like
    }

    @Override
    public void onPlayButtonClick() {
        // The model decides between play and pause; the view learns the outcome through the
        // playbackState subscription, not from this call.
        mModel.togglePlayback();
    }

    @Override
    public void onPlaylistItemActionsButtonClick(@NonNull final PlaylistItem item) {
        Assertions.throwIfNull(item);

        // The lookup runs on the io scheduler with a 2 s cap. onErrorReturn comes after timeout,
        // so a timeout and any other error both become an empty string, and defaultIfEmpty turns
        // an empty source into one too. A failed or empty lookup therefore still reaches the
        // subscriber and opens the actions. The subscription is kept in mDisposables, so stop()
        // before the result arrives cancels it and nothing opens.
        mDisposables.add(mModel.itunesUrl(item)
                .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .onErrorReturn(e -> "")
                .defaultIfEmpty("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    String url = s == "" ? null : s;
                    mRouter.openActionsWithSong(item.getSubtitle(), item.getTitle(), url);
                }, SafeLog::log));
    }

    @Override
    public void onPlaylistItemFavouriteButtonClick(PlaylistItem item) {
        Log.d("PLAYLIST", "onPlaylistItemFavouriteButtonClick");
        // Only the item id reaches the model, and the view is not updated here, so any change it
        // shows has to come back through the playlistItems subscription.
        mModel.togglePlaylistItemFavouriteStatus(item.getId());
    }

    /**
     * Reads a single value and then completes; because the subscription sits in mDisposables, a
     * stop() before the first track arrives cancels the share.
     */
    @Override
    public void onShareButtonClick() {
        // Only the track current at the tap is shared.
        mDisposables.add(mModel.currentTrack()
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(track -> mRouter.openShare(mSharedTextProvider.getText(track)), SafeLog::log));
    }

    @Override
    public void start() {
        // Each stream feeds a different part of the view, so their first emissions may arrive in
        // any order without affecting one another.
        subscribeCurrentTrack();
        subscribePlaybackState();
        subscribePlaylist();
    }

    @Override
    public void stop() {
        //clear all subscriptions
        mDisposables.clear();
    }
}
