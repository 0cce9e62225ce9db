/*
 * Runs the media playback service: it builds a MediaSessionCompat whose transport callbacks drive
 * a PlaybackManager, and it copies the manager's state, metadata, queue and audio session id back
 * onto that session. onCreate must run first, because it wires up the session, the callbacks, the
 * notification manager and the helpers that every later call uses, and onDestroy takes them down
 * again. Metadata updates pass through a Handler that holds its own reference to the session and
 * applies only the last update in each 100 ms burst. Play and prepare requests are turned into a
 * queue: either the live stream as a single item, or Audio items passed in the extras, with
 * metadata from the extras added when the requested id is not in that list. Browsers see only the
 * live stream item, and only when the package validator accepts them.
 */
package ru.vellanix.apps.ultima.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.collection.ArrayMap;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Audio;
import ru.vellanix.apps.ultima.router.FragmentType;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.apps.ultima.utils.SafeLog;

public final class MusicBrowserService extends MediaBrowserServiceCompat {

    private static final String LOG_TAG = "MusicService";

    private static final String MEDIA_SESSION_TAG = "ru.geedeonradio";

    /**
     * Bundle keys. The first three are read from the extras of play and prepare requests, and the
     * audio session id is written into the session extras.
     */
    public static final String EXTRA_MEDIA_METADATA = "ru.geedeonradio.MEDIA_METADATA";
    public static final String EXTRA_MEDIA_QUEUE_AUDIOS = "ru.geedeonradio.MEDIA_QUEUE_AUDIOS";
    public static final String EXTRA_MEDIA_QUEUE_TITLE = "ru.geedeonradio.MEDIA_QUEUE_TITLE";
    public static final String EXTRA_AUDIO_SESSION_ID = "ru.geedeonradio.AUDIO_SESSION_ID";

    /**
     * These extras ask car and wearable media UIs to keep space for the skip and queue buttons
     * even when those actions are not currently available.
     */
    private static final String CAR_SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String CAR_SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String CAR_SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";

    /**
     * What ServiceHandler does with each message: the session message replaces its session
     * reference with msg.obj (null clears it), and the metadata message pushes msg.obj to that
     * session.
     */
    private static final int MESSAGE_SET_MEDIA_SESSION = 1;
    private static final int MESSAGE_SET_MEDIA_METADATA = 2;

    private static final int REQUEST_CODE_SESSION_ACTIVITY = 77;
    /**
     * Debounce delay. If three metadata changes arrive 30 ms apart, each one removes the pending
     * message, so only the third is applied, 100 ms after it arrives.
     */
    private static final long SET_MEDIA_METADATA_TIME_MILLIS = 100L;

    private PackageValidator mPackageValidator;

    private MediaSessionCompat mMediaSession;
    private MusicNotificationManager mNotificationManager;
    private PlaybackManager mPlaybackManager;
    private PlayerCommandRouter mCommandRouter;
    private PlayerSleepTimer mPlayerSleepTimer;
    private AnalyticsManager mAnalyticsManager;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * messages run on that thread.
     */
    private final Handler mServiceHandler = new ServiceHandler();
    /**
     * One Bundle is reused for every setExtras call, so adding the audio session id later keeps
     * the car and wearable flags set in onCreate.
     */
    private final Bundle mSessionExtras = new Bundle();

    @Override
    public void onCreate() {
        super.onCreate();
        log("create service");
        // The factory supplies the command router, the playback manager and the sleep timer used
        // by the rest of the service.
        MusicServiceComponentsFactory componentsFactory = new MusicServiceComponentsFactory(this);
        mCommandRouter = componentsFactory.createPlayerCommandRouter();

        ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);
        Context sessionContext = new ContextThemeWrapper(this, R.style.MainActivityTheme);
        mMediaSession = new MediaSessionCompat(sessionContext, MEDIA_SESSION_TAG,
                mediaButtonReceiver, null);
        // Publishing the token lets connecting browser clients get a controller for this session.
        setSessionToken(mMediaSession.getSessionToken());

        Intent mediaButtonIntent = new Intent();
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // The explicit media button PendingIntent targets MediaButtonReceiver, which forwards
        // button events to onStartCommand.
        mMediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
        mMediaSession.setCallback(mSessionCallback);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        PendingIntent sessionPendingIntent = createSessionPendingIntent();
        mMediaSession.setSessionActivity(sessionPendingIntent);

        // The bundle is cleared first so a fresh onCreate starts from the fixed flags only.
        mSessionExtras.clear();
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_SKIP_TO_NEXT, true);
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_SKIP_TO_PREV, true);
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_QUEUE, true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME", true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", true);
        mMediaSession.setExtras(mSessionExtras);
        // The session reaches the handler as a message, so it is in place before any metadata
        // message queued after it, because both go through the same queue in order.
        mServiceHandler.obtainMessage(MESSAGE_SET_MEDIA_SESSION, mMediaSession)
                .sendToTarget();

        mPlaybackManager = componentsFactory.getPlaybackManager();
        mPlaybackManager.setCallback(mPlayerCallback);

        // Creates all components needed by notification
        try {
            // If this throws, mNotificationManager stays null, and the null checks in
            // onPlaybackStateChanged and onDestroy then skip all notification handling.
            mNotificationManager = new MusicNotificationManager(this, sessionPendingIntent);
        } catch (RemoteException e) {
            SafeLog.log(e);
        }

        mPackageValidator = new PackageValidator(this);
        mAnalyticsManager = new AnalyticsManager(this);
        mPlayerSleepTimer = componentsFactory.getSleepTimer();
    }

    @Override
    public void onDestroy() {
        log("destroy service");
        mPlayerSleepTimer.release();
        // Pending metadata messages are dropped. The empty message then sets the handler's session
        // to null, so a metadata message posted later is ignored instead of touching the released
        // session.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.sendEmptyMessage(MESSAGE_SET_MEDIA_SESSION);

        if (mNotificationManager != null) {
            mNotificationManager.stopForeground(true);
            mNotificationManager = null;
        }

        // The callback is detached before release, so anything the manager reports while it
        // releases no longer reaches the session, which is released just after.
        mPlaybackManager.setCallback(null);
        mPlaybackManager.release();

        mMediaSession.setActive(false);
        mMediaSession.release();

        mPlaybackManager = null;
        mPackageValidator = null;
        mAnalyticsManager = null;
        mCommandRouter = null;
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Returning null refuses the connection. Allowed clients get the root id that
        // onLoadChildren recognises.
        if (mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            return new BrowserRoot(MusicContentHelper.MEDIA_ID_ROOT, null);
        }
        return null;
    }

    // Only the live stream is offered to browsers
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Any parent other than the root, including the played-songs id, gets an empty list.
        if (MusicContentHelper.MEDIA_ID_ROOT.equals(parentId)) {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(2);
            mediaItems.add(MusicContentHelper.createLiveMediaItemForBrowser(this));
            result.sendResult(mediaItems);
        } else {
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            // Start intents carrying media button events are handed to the session. A null intent
            // is skipped. START_NOT_STICKY means the system does not recreate the service after
            // killing it.
            MediaButtonReceiver.handleIntent(mMediaSession, startIntent);
        }
        return START_NOT_STICKY;
    }

    private static void log(String msg) {
    }

    /**
     * A static class, so it holds no reference to the service. It holds the session only through
     * the session message.
     */
    private static final class ServiceHandler extends Handler {

        private MediaSessionCompat mMediaSession;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_SET_MEDIA_SESSION) {
                mMediaSession = (MediaSessionCompat) msg.obj;
            } else if (msg.what == MESSAGE_SET_MEDIA_METADATA && mMediaSession != null) {
                mMediaSession.setMetadata((MediaMetadataCompat) msg.obj);
            }

        }
    }

    private final PlaybackManager.Callback mPlayerCallback = new PlaybackManager.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Removing the queued message before posting the new one is what keeps only the latest
            // metadata per burst.
            mServiceHandler.removeMessages(MESSAGE_SET_MEDIA_METADATA);
            Message msg = mServiceHandler.obtainMessage(MESSAGE_SET_MEDIA_METADATA, metadata);
            mServiceHandler.sendMessageDelayed(msg, SET_MEDIA_METADATA_TIME_MILLIS);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The session is activated on the first state report, so it becomes visible to
            // controllers once playback starts reporting.
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }

            int playerState = state.getState();
            if (playerState == PlaybackStateCompat.STATE_PLAYING
                    || playerState == PlaybackStateCompat.STATE_PAUSED) {
                // The service needs to continue running even after the bound client (usually a
                // MediaController) disconnects, otherwise the music playback will stop.
                // Calling startService(Intent) will keep the service running until it is explicitly killed.
                try {
                    Intent service = new Intent(getApplicationContext(), MusicBrowserService.class);
                    startService(service);
                } catch (Throwable throwable) {
                    SafeLog.log(throwable);
                }
            }

            // Notification rules: playing states keep the service in the foreground; STATE_NONE
            // leaves the foreground and removes the notification; other states on Lollipop and
            // later leave the foreground but keep the notification; on older versions they change
            // nothing.
            if (mNotificationManager != null) {
                if (ControllerUtility.isPlayingState(playerState)) {
                    mNotificationManager.startForeground();
                } else if (playerState == PlaybackStateCompat.STATE_NONE) {
                    mNotificationManager.stopForeground(true);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mNotificationManager.stopForeground(false);
                }
            }

            // The state is set last, after the service has been started and the notification
            // updated.
            mMediaSession.setPlaybackState(state);
        }

        @Override
        public void onQueueChanged(CharSequence title, List<MediaSessionCompat.QueueItem> queue) {
            MediaControllerCompat controller = mMediaSession.getController();
            // The queue title is set only when there is no controller or its title differs, which
            // avoids re-sending an unchanged title. The queue itself is always replaced.
            if (controller == null || !TextUtils.equals(controller.getQueueTitle(), title)) {
                mMediaSession.setQueueTitle(title);
            }
            mMediaSession.setQueue(queue);
        }

        @Override
        public void onAudioSessionId(int audioSessionId) {
            mSessionExtras.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
            mMediaSession.setExtras(mSessionExtras);
        }
    };

    /**
     * Maps session transport commands onto the playback manager. Play and prepare variants share
     * performStart, and the only difference is playWhenReady.
     */
    private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            performStart(true);
        }

        @Override
        public void onPrepare() {
            performStart(false);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            performStart(mediaId, extras, true);
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            performStart(mediaId, extras, false);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            performSearch(query, extras, true);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            performSearch(query, extras, false);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
        }

        @Override
        public void onPause() {
            mPlaybackManager.pause();
        }

        @Override
        public void onStop() {
            // Order matters here. Pending metadata messages are removed before metadata is
            // cleared, so a delayed update cannot bring stale metadata back after the stop. Then
            // the session is deactivated and the service stops itself.
            mPlaybackManager.stop();
            mServiceHandler.removeCallbacksAndMessages(null);
            mMediaSession.setMetadata(null);
            if (mMediaSession.isActive()) {
                mMediaSession.setActive(false);
            }
            stopSelf();
        }

        @Override
        public void onFastForward() {
            mPlaybackManager.fastForward();
        }

        @Override
        public void onSkipToNext() {
            mPlaybackManager.skipToNextQueueItem();
        }

        @Override
        public void onRewind() {
            mPlaybackManager.rewind();
        }

        @Override
        public void onSkipToPrevious() {
            mPlaybackManager.skipToPreviousQueueItem();
        }

        @Override
        public void onSeekTo(long pos) {
            // The position is narrowed to int, so values above Integer.MAX_VALUE wrap.
            mPlaybackManager.seekTo((int) pos);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            mPlaybackManager.skipToQueueItem(id);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver resultReceiver) {
            mCommandRouter.onCommand(command, extras, resultReceiver);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            mMediaSession.setRepeatMode(repeatMode);
            // REPEAT_MODE_ONE and REPEAT_MODE_ALL both map to repeat being enabled, since only
            // NONE disables it.
            boolean repeatEnabled = repeatMode != PlaybackStateCompat.REPEAT_MODE_NONE;
            mPlaybackManager.setRepeatEnabled(repeatEnabled);
        }

        private void performStart(boolean playWhenReady) {
            // For play, the manager first tries to resume what it has. If start returns false, the
            // live stream is loaded and played. For prepare, the live stream is always loaded
            // without playing.
            if (!playWhenReady || !mPlaybackManager.start()) {
                // nothing to perform, so play live stream
                performStart(MusicContentHelper.MEDIA_ID_LIVE, null, playWhenReady);
            }
        }

        private void performStart(String mediaId, Bundle extras, boolean playWhenReady) {
            MediaMetadataCompat metadata = getMediaMetadata(extras);
            // Live: metadata from the extras wins, otherwise the cached live metadata is used. The
            // queue is one item with id Long.MIN_VALUE, and its metadata is keyed by
            // MEDIA_ID_LIVE, then loaded at index 0.
            if (MusicContentHelper.isLive(mediaId)) {
                if (metadata == null) {
                    metadata = MusicContentHelper.getMediaMetadataLive();
                }

                List<MediaSessionCompat.QueueItem> queue = Collections.singletonList(new MediaSessionCompat.QueueItem(
                        metadata.getDescription(), Long.MIN_VALUE));
                Map<String, MediaMetadataCompat> metadataMap = Collections.singletonMap(
                        MusicContentHelper.MEDIA_ID_LIVE, metadata);

                mPlaybackManager.loadQueue(queue, metadataMap, 0, playWhenReady);

            } else {
                // Each Audio becomes a queue item keyed by its own id, and its metadata is mapped
                // by description media id. Null or empty lists give an empty queue.
                List<Audio> queueAudios = getQueueAudios(extras);
                ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
                Map<String, MediaMetadataCompat> metadataMap = new ArrayMap<>();
                if (queueAudios != null && queueAudios.size() > 0) {
                    queue.ensureCapacity(queueAudios.size());
                    for (Audio audio : queueAudios) {
                        MediaMetadataCompat audioMetadata = audio.getMediaMetadata();
                        queue.add(new MediaSessionCompat.QueueItem(audioMetadata.getDescription(), audio.getId()));
                        metadataMap.put(audioMetadata.getDescription().getMediaId(), audioMetadata);
                    }
                }
                // Metadata from the extras is added only when the requested id has no entry from
                // the audio list, so list entries take priority.
                if (!metadataMap.containsKey(mediaId) && metadata != null) {
                    metadataMap.put(mediaId, metadata);
                }

                // Example: the queue holds A and B, the mediaId is C and metadata is present. C is
                // prepended, so the queue becomes C, A, B and loads at index 0. If C is missing
                // and there is no metadata, nothing is loaded.
                int index = MusicContentHelper.findQueueItemIndex(queue, mediaId);
                if (index < 0 && metadata != null) {
                    // didn't find on queue, present on metadata
                    queue.add(0, new MediaSessionCompat.QueueItem(metadata.getDescription(), Long.MIN_VALUE));
                    index = 0;
                }

                if (index >= 0) {
                    mPlaybackManager.loadQueue(queue, metadataMap, index, playWhenReady);
                }
            }
        }

        private void performSearch(String query, Bundle extras, boolean playWhenReady) {
            log("process from search {" + query + "} play when ready " + playWhenReady);
            // The query is not used. Searches behave like plain play or prepare, including the
            // live fallback.
            performStart(playWhenReady);
        }
    };


    public static MediaMetadataCompat getMediaMetadata(Bundle extras) {
        Parcelable mediaMetadata;
        if (extras != null) {
            // The class loader is set so the MediaMetadataCompat parcelable can be unmarshalled
            // from the bundle. Null extras, a missing key or another type all yield null.
            extras.setClassLoader(MediaMetadataCompat.class.getClassLoader());
            mediaMetadata = extras.getParcelable(MusicBrowserService.EXTRA_MEDIA_METADATA);
            if (mediaMetadata instanceof MediaMetadataCompat) {
                return (MediaMetadataCompat) mediaMetadata;
            }
        }
        return null;
    }

    private static List<Audio> getQueueAudios(Bundle extras) {
        if (extras != null) {
            // Returns null when there are no extras. Otherwise it returns whatever list the bundle
            // holds under the queue key, or null if that key is absent.
            return extras.getParcelableArrayList(MusicBrowserService.EXTRA_MEDIA_QUEUE_AUDIOS);
        } else {
            return null;
        }
    }

    private static CharSequence getQueueTitle(Bundle extras) {
        if (extras != null) {
            return extras.getCharSequence(MusicBrowserService.EXTRA_MEDIA_QUEUE_TITLE);
        } else {
            return null;
        }
    }

    private PendingIntent createSessionPendingIntent() {
        Context context = getApplicationContext();
        // The intent opens PlayerActivity on the player fragment. FLAG_UPDATE_CURRENT with the
        // fixed request code replaces the extras of any existing matching PendingIntent.
        Intent sessionIntent = ScreenSwitcher.createFragmentIntent(context, PlayerActivity.class,
                FragmentType.PLAYER, 1);
        return PendingIntent.getActivity(context, REQUEST_CODE_SESSION_ACTIVITY, sessionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
