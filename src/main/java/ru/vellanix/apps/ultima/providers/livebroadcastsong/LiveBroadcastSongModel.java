/*
 * Polls the radio playlist for the song on air and tells a listener when it changes. Each fetch is
 * a delayed one-shot chain: a timer fires, the request time is recorded, the current playlist item
 * is fetched and turned into a Song, and the outcome is handled on the main thread, where the next
 * fetch is scheduled. The next delay is the song's end time if known, otherwise twenty seconds
 * after the last request, and never less than five seconds after it. The song and the request time
 * are kept in the repository, so a restart within twenty seconds shows the song at once.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

final class LiveBroadcastSongModel {

    private static final long UNKNOWN_TIME = -1;

    private static final long RETRY_DELAY_MILLIS;
    private static final long EXPIRATION_TIME_MILLIS;
    private static final long THROTTLING_TIME_MILLIS;
    static {
        RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
        EXPIRATION_TIME_MILLIS = TimeUnit.SECONDS.toMillis(20);
        THROTTLING_TIME_MILLIS = TimeUnit.SECONDS.toMillis(5);
    }

    private final RadioPlaylistProvider mPlaylistProvider; // NotNull
    private final TimeProvider mTimeProvider; // NotNull
    private final LiveBroadcastSongRepository mRepository; // NotNull
    private Listener mListener;

    private Song mCurrentSong;
    private Disposable mDisposable;
    private boolean mLoadingInProgress;
    /**
     * Written on the io thread in saveLastRequestTime and read on the main thread, hence volatile.
     */
    private volatile long mLastRequestTimeMs = UNKNOWN_TIME;

    public LiveBroadcastSongModel(final RadioPlaylistProvider playlistProvider,
                                  final TimeProvider timeProvider,
                                  final LiveBroadcastSongRepository repository,
                                  final Listener listener) {
        Assertions.throwIfNull(playlistProvider, timeProvider, repository, listener);
        mPlaylistProvider = playlistProvider;
        mTimeProvider = timeProvider;
        mRepository = repository;
        mListener = listener;
        // Runs inside the constructor, so the listener may be called before start.
        loadState(repository);
    }

    private void cancelTrackLoading() {
        mLoadingInProgress = false;
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Song.equals compares all four fields, so the same artist and title with a new timestamp
     * still counts as a change. Passing null clears the stored song.
     */
    private void dispatchTrack(final Song track) {
        if (!Utils.equalsObjects(mCurrentSong, track)) {
            mCurrentSong = track;
            mRepository.saveSong(track);
            mListener.onSongChanged(track);
        }
    }

    private void loadSongWithThrottling(long delay) {
        final long lastRequest = mLastRequestTimeMs;
        // Example: the last request was 2 s ago and delay is 0, so the wait becomes max(0, 5000 -
        // 2000) = 3000 ms. With no request yet, diff is Long.MAX_VALUE and only delay counts.
        final long diff = lastRequest == UNKNOWN_TIME ? Long.MAX_VALUE : mTimeProvider.getTimeMs() - lastRequest;
        final long delayToApply = Math.max(delay, Math.max(0, THROTTLING_TIME_MILLIS - diff));
        loadTrack(delayToApply);
    }

    private void loadState(final LiveBroadcastSongRepository repository) {
        final long lastRequestTimeMs = repository.getLastRequestTimeMs();
        if (lastRequestTimeMs != LiveBroadcastSongRepository.UNKNOWN_VALUE) {
            mLastRequestTimeMs = lastRequestTimeMs;
            final long diff = mTimeProvider.getTimeMs() - mLastRequestTimeMs;
            // A saved song older than twenty seconds is treated as stale and not restored. A fresh
            // entry notifies the listener even when the stored song is null.
            if (diff < EXPIRATION_TIME_MILLIS) {
                mCurrentSong = mRepository.getSong();
                mListener.onSongChanged(mCurrentSong);
            }
        }
    }

    private void loadTrack(long delay) {
        // The flag is set only once the timer fires. A call during the wait therefore replaces the
        // pending timer, while a call during the fetch itself is ignored.
        if (!mLoadingInProgress) {
            cancelTrackLoading();
            // The flag is flipped on the main thread, then the time stamp and the playlist request
            // are subscribed on io. Results return to the main thread, where the three callbacks
            // handle an item, an error or an empty result.
            mDisposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> mLoadingInProgress = true)
                    .observeOn(Schedulers.io())
                    .doOnComplete(this::saveLastRequestTime)
                    .andThen(mPlaylistProvider.currentItem())
                    .map(this::toTrack)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCurrentTrackReceived, this::onError, this::onNoTrackReceived);
        }
    }

    private void onCurrentTrackReceived(final Song track) {
        cancelTrackLoading();
        Assertions.throwIfNull(track);
        dispatchTrack(track);
        scheduleLoading(track);
    }

    private void onError(final Throwable error) {
        cancelTrackLoading();
        Assertions.throwIfNull(error);
        dispatchTrack(null);
        // Errors retry after ten seconds by calling loadTrack directly, which skips the throttling
        // check.
        loadTrack(RETRY_DELAY_MILLIS);
    }

    private void onNoTrackReceived() {
        cancelTrackLoading();
        dispatchTrack(null);
        scheduleLoading(null);
    }

    private void saveLastRequestTime() {
        final long now = mTimeProvider.getTimeMs();
        mLastRequestTimeMs = now;
        mRepository.saveLastRequestTimeMs(now);
    }

    private void scheduleLoading(final Song track) {
        final long now = mTimeProvider.getTimeMs();
        final long delay;
        // Songs built by toTrack always carry an unknown duration, so they take this branch.
        // Example: a last request 8 s ago gives a delay of 20000 - 8000 = 12000 ms.
        if (track == null || track.getDuration() == UNKNOWN_TIME || track.getPlayedAt() == UNKNOWN_TIME) {
            final long lastRequest = mLastRequestTimeMs;
            final long diff = lastRequest == UNKNOWN_TIME ? Long.MAX_VALUE : mTimeProvider.getTimeMs() - lastRequest;
            delay = Math.max(EXPIRATION_TIME_MILLIS - diff, 0);
        } else {
            final long endTime = track.getPlayedAt() + track.getDuration();
            // Waits until the song ends. A song that is already over reloads at once, subject to
            // throttling.
            delay = now >= endTime ? 0 : endTime - now;
        }
        loadSongWithThrottling(delay);
    }

    private Song toTrack(final RadioPlaylistItem item) {
        Assertions.throwIfNull(item);
        final ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song song = item.getSong();
        final String artist = song == null ? null : song.getArtist();
        final String title = song == null ? null : song.getTitle();
        final long timestamp = item.getTimestamp() == null ? UNKNOWN_TIME : item.getTimestamp().getTime();
        // The item's timestamp becomes playedAt, and a missing timestamp is stored as unknown.
        return new Song(artist, title, UNKNOWN_TIME, timestamp);
    }

    public void forceUpdate() {
        // Still throttled, so a force shortly after a request waits out the rest of the five
        // seconds.
        loadSongWithThrottling(0);
    }

    public void start() {
        // Uses the song loadState restored if it was fresh. Otherwise the wait is measured from
        // the stored request time.
        scheduleLoading(mCurrentSong);
    }

    public void stop() {
        cancelTrackLoading();
    }

    interface Listener {
        void onSongChanged(Song lastSong);
    }
}
