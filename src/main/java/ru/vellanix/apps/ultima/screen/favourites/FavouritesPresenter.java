/*
 * Connects a favourites screen's view to its model and router. start subscribes to three model
 * streams (current track, playback state, playlist), each observed on the Android main thread, and
 * each handler turns values into view calls. Every subscription, including those made by the two
 * actions-button handlers, goes into one CompositeDisposable, which stop clears. Those handlers
 * look up an iTunes URL for a song, with timeouts and an empty-string fallback, before asking the
 * router to open song actions; the other clicks go straight to the model.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.util.Pair;

import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.throwables.Impossibru;

import static ru.vellanix.core.util.Assertions.throwIfNull;

final class FavouritesPresenter implements FavouritesContract.Presenter {

    /**
     * Applied twice in onActionsButtonClick, once to wait for the first track and once to the URL
     * lookup, so a click there can wait up to about 4000 ms before routing.
     */
    private static final int ITUNES_URL_TIMEOUT_MS = 2000;

    private final FavouritesContract.View mView;
    private final FavouritesContract.Model mModel;
    private final MainRouter mRouter;

    /**
     * Shared by start and the click handlers; clearing it in stop disposes every pending callback
     * so none reaches the view afterwards, and clear (unlike dispose) lets a later start add new
     * subscriptions.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public FavouritesPresenter(@NonNull FavouritesContract.View view, @NonNull FavouritesContract.Model model, @NonNull MainRouter router) {
        throwIfNull(view, model, router);
        mView = view;
        mModel = model;
        mRouter = router;
    }

    /* Handling model state */

    private void onCurrentTrackChanged(@NonNull Track currentTrack) {
        throwIfNull(currentTrack);
        // NO_TRACK is a sentinel compared by identity; the view gets three nulls instead of the
        // sentinel's fields.
        if(currentTrack == Track.NO_TRACK) {
            mView.setCurrentTrack(null, null, null);
        } else {
            mView.setCurrentTrack(currentTrack.getTitle(), currentTrack.getSubtitle(), currentTrack.getImageUri());
        }
    }

    private void onPlaybackState(@NonNull PlaybackState playbackState) {
        throwIfNull(playbackState);
        // ERROR is shown the same as NOT_PLAYING; any other value reaches the default and throws
        // Impossibru.
        switch (playbackState) {
            case PLAYING:
                mView.showPlayingState();
                break;
            case NOT_PLAYING:
                mView.showPausedState();
                break;
            case ERROR:
                mView.showPausedState();
                break;
            default:
                throw new Impossibru();
        }
    }

    private void onPlaylistChanged(@NonNull List<PlaylistItem> items) {
        throwIfNull(items);
        // An empty list gets the view's dedicated empty state rather than an empty list.
        if(items.isEmpty()) {
            mView.showNoPlaylistItems();
        } else {
            mView.showPlaylistItems(items);
        }
    }

    /* Subscriptions handling */

    private void subscribeCurrentTrack() {
        // Errors are only logged, and an errored stream ends, so track updates stop until stop and
        // start subscribe again.
        final Disposable d = mModel.currentTrack()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onCurrentTrackChanged, SafeLog::log);
        mDisposables.add(d);
    }

    private void subscribePlaybackState() {
        final Disposable d = mModel.playbackState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onPlaybackState, SafeLog::log);
        mDisposables.add(d);
    }

    private void subscribePlaylist() {
        final Disposable d = mModel.playlistItems()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onPlaylistChanged, SafeLog::log);
        mDisposables.add(d);
    }

    /* Presenter implementation */

    @Override
    public void destroy() {
    }

    @Override
    public void onActionsButtonClick() {
        // Only the first current track is used. Lookup errors, timeouts and an empty lookup all
        // become "" so the router is still called; a timeout waiting for the track itself is not
        // caught here and only reaches SafeLog, so nothing opens.
        final Disposable d = mModel.currentTrack()
                .firstElement()
                .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .flatMap(t -> mModel.itunesUrl(t.getTitle(), t.getSubtitle())
                        .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS) // may error with timeout
                        .onErrorReturn(e -> "")
                        .defaultIfEmpty("")
                        .map(url -> Pair.create(t, url)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // The Pair carries the track alongside the resolved URL so both arrive
                    // together in this main-thread callback.
                    final Track track = pair.first;
                    final String url = pair.second;
                    // The router takes the artist (subtitle) first, then the title, then the URL
                    // or null.
                    mRouter.openActionsWithSong(track.getSubtitle(), track.getTitle(), url == "" ? null : url);
                }, SafeLog::log);
        mDisposables.add(d);
    }

    @Override
    public void onPlayButtonClick() {
        mModel.togglePlayback();
    }

    @Override
    public void onPlaylistItemActionsButtonClick(@NonNull PlaylistItem item) {
        throwIfNull(item);
        // The item's title is the song and its subtitle the artist.
        final String title = item.getTitle(), artist = item.getSubtitle();
        throwIfNull(item);
        // Same fallback chain as onActionsButtonClick, but the song comes from the clicked item,
        // so no wait for the current track is needed.
        final Disposable d = mModel.itunesUrl(title, artist)
                .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS) // may error with timeout
                .onErrorReturn(e -> "") // errors fall back to "no url"
                .defaultIfEmpty("") // no element also means "no url"
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    mRouter.openActionsWithSong(artist, title, url == "" ? null : url);
                }, SafeLog::log);
        mDisposables.add(d);
    }

    @Override
    public void onPlaylistItemFavouriteButtonClick(@NonNull PlaylistItem item) {
        mModel.togglePlaylistItemFavouriteStatus(item.getId());
    }

    @Override
    public void start() {
        // Progress is shown before subscribing, so it is on screen before any model value is
        // delivered.
        mView.showProgress();
        subscribeCurrentTrack();
        subscribePlaybackState();
        subscribePlaylist();
    }

    @Override
    public void stop() {
        // clear rather than dispose keeps the container usable for the next start.
        mDisposables.clear();
    }
}
