/*
 * Reports live-playback statistics for the music service. It follows the service's media session
 * through a MediaControllerCompat and reacts to metadata changes. When the current media id is
 * live, a Timer fires at once and then every 5 seconds. Each tick posts a message to a Handler,
 * which reports the extrapolated playback position through AnalyticsHelper. Non-live or missing
 * metadata cancels the timer. When the session is destroyed, the token is re-read and the
 * controller is rebuilt for any new session.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.analytics.AnalyticsHelper;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;

final class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    private static final int MESSAGE_REPORT_PLAYING_LIVE = 0;
    /**
     * 5 seconds, that is 5000 ms between reports.
     */
    private static final long REPORT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(5L);

    @NonNull
    private final MusicBrowserService mService;
    @NonNull
    private final AnalyticsHelper mHelper = new AnalyticsHelper();
    @NonNull
    private final Handler mHandler;
    @Nullable
    private MediaSessionCompat.Token mSessionToken;
    @Nullable
    private MediaControllerCompat mController;
    @Nullable
    private Timer mTimer;

    @NonNull
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            AnalyticsManager.this.onMediaMetadataChanged(metadata);
        }

        @Override
        public void onSessionDestroyed() {
            AnalyticsManager.this.tryUpdateSessionToken();
        }
    };

    @NonNull
    private final Handler.Callback mHandlerCallback = message -> {
        switch (message.what) {
            case MESSAGE_REPORT_PLAYING_LIVE:
                reportPlayingStatistic();
                return true;
        }
        return false;
    };

    AnalyticsManager(@NonNull MusicBrowserService service) {

        mService = service;
        // Handler(Callback) binds to the constructing thread's Looper, so construction must happen
        // on a Looper thread. Reports then run there, not on the Timer thread.
        mHandler = new Handler(mHandlerCallback);

        tryUpdateSessionToken();
    }

    private void cancelTimer() {

        if (mTimer != null) {
            log("Cancel timer");
            mTimer.cancel();
            // A cancelled Timer cannot be rescheduled, so it is dropped and startTimer will create
            // a new one.
            mTimer = null;
        }
    }

    @NonNull
    private static TimerTask createTimerTask(@NonNull final Handler handler, final int what) {

        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread and only hands off to the Handler.
                handler.sendEmptyMessage(what);
            }
        };
    }

    private static void log(String message) {
    }

    private void onMediaMetadataChanged(@Nullable MediaMetadataCompat metadata) {

        final String mediaId = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // A null metadata gives a null id, which is passed to isLive as is.
        final boolean isLive = MusicContentHelper.isLive(mediaId);
        if (isLive) {
            startTimer();
        } else {
            cancelTimer();
        }
    }

    private void reportPlayingStatistic() {

        // Checks again at report time, because the session or media may have changed between the
        // tick and the message being handled.
        if (mController != null && mSessionToken != null) {
            final String mediaId = MusicContentHelper.getMediaId(mController);
            if (MusicContentHelper.isLive(mediaId)) {
                final PlaybackStateCompat playbackState = mController.getPlaybackState();
                if (playbackState != null) {
                    log("reportLivePlaying");
                    // Reports the position extrapolated to now, e.g. 10000 ms stored plus 2000 ms
                    // elapsed at speed 1.0 gives 12000.
                    mHelper.reportLivePlaying(ControllerUtility.getPlaybackPosition(playbackState));
                }
            }
        }
    }

    private void startTimer() {

        // Already running means nothing changes, so repeated live metadata does not restart the
        // 5-second cadence.
        if (mTimer == null) {
            log("New timer");
            mTimer = new Timer();
            // Initial delay 0 makes the first report fire immediately.
            mTimer.scheduleAtFixedRate(
                    createTimerTask(mHandler, MESSAGE_REPORT_PLAYING_LIVE),
                    0,
                    REPORT_INTERVAL_MILLIS
            );
        }
    }

    private void tryUpdateSessionToken() {

        // A RemoteException from building the controller is logged and swallowed, so callers never
        // see it.
        try {
            updateSessionToken();
        } catch (RemoteException e) {
            SafeLog.log(e);
        }
    }

    private void updateSessionToken() throws RemoteException {

        MediaSessionCompat.Token token = mService.getSessionToken();
        // Does nothing when the token is unchanged, so repeated calls do not re-register
        // callbacks.
        if (!Utils.equalsObjects(token, mSessionToken)) {
            if (mController != null) {
                // The callback is removed from the old controller first, so a stale session cannot
                // keep driving the timer.
                mController.unregisterCallback(mMediaControllerCallback);
                mController = null;
            }
            mSessionToken = token;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);
                mController.registerCallback(mMediaControllerCallback);
            }
            // Syncs the timer with the new session's current metadata. No session passes null,
            // which cancels the timer.
            onMediaMetadataChanged(mController != null ? mController.getMetadata() : null);
        }
    }
}
