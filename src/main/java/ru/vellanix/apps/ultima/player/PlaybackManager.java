/*
 * Keeps a play queue of media-session items and drives one current Playable plus an optional
 * placeholder Playable, turning their reports into metadata, PlaybackStateCompat and queue updates
 * for a single Callback. Outside commands (loadQueue, start, pause, skips, seeks, stop) pick a
 * queue item and hand it to playQueueItem. Playables report back through setPlaybackState,
 * setPlaybackCompleted, setPlaybackError, setMediaMetadata and setAudioSessionId, and each of
 * these ignores any Playable other than the current one. Errors on live or repeating content
 * schedule a delayed restart through a Handler, bounded by a one-minute retry series that a
 * PLAYING report ends, and most commands cancel a pending restart first.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.core.util.Assertions;

public final class PlaybackManager {

    /**
     * Contract between the manager and a player; the manager passes itself through setHostCallback
     * and clears it with null before dropping a playable.
     */
    interface Playable {

        /**
         * Called by playQueueItem with the queue item's media id and URI.
         */
        void start(final String id, final Uri uri, boolean playWhenReady);

        /**
         * Resumes without a new source; used by start() for a non-live current item and to run the
         * placeholder.
         */
        void start();

        void pause();

        /**
         * Every call in this manager passes false.
         */
        void stop(final boolean notifyListeners);

        void seekTo(int msec);

        long getCurrentPosition();

        long getBufferedPosition();

        void setHostCallback(final PlaybackManager host);

        /**
         * Base bitmask that getPlaybackActions then edits.
         */
        long getAllowedActions();

        /**
         * Set to MAX_VOLUME before each start unless a fadeout helper is present.
         */
        void setVolume(float volume);

        float getVolume();
    }

    /** ms */
    private static final long REWIND_TIME_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Offset added to the current position by fastForward, as rewind subtracts REWIND_TIME_MILLIS.
     */
    private static final long FAST_FORWARD_TIME_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Delay between a playback error and the scheduled restart of the current item.
     */
    private static final long RESTART_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Length of a retry series, measured from its first error; errors after it stop retrying.
     */
    private static final long MAX_RESTART_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    private static final int MESSAGE_RESTART = 1;

    /**
     * Sentinel for mRestartSeriesTime meaning no retry series is running.
     */
    private static final long UNKNOWN_TIME = -1;

    private static final float MAX_VOLUME = 1.0f;

    /**
     * Only MESSAGE_RESTART is handled; other message codes return false so the Handler falls back
     * to its default handling.
     */
    private final Handler.Callback mHandlerCallback = message -> {
        switch (message.what) {
            case MESSAGE_RESTART:
                restart();
                return true;
        }
        return false;
    };

    private Context mContext;
    private Callback mCallback;
    private final ArrayList<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Built without a Looper argument, so it uses the creating thread's Looper and the manager
     * must be created on a thread that has one.
     */
    private final Handler mHandler = new Handler(mHandlerCallback);

    private Playable mPlayable;
    /**
     * Defaults to true: a finished item replays and errors are retried.
     */
    private boolean mRepeatEnabled = true;
    /**
     * Can be replaced by a new object in setMediaMetadata for live items, which matters because
     * playQueueItem compares items by reference.
     */
    private MediaSessionCompat.QueueItem mCurrentQueueItem;

    /**
     * Created once in playQueueItem when the NOCONNECTION_PLAYER_ENABLED resource is true; it runs
     * while the main playable buffers or is retrying.
     */
    private Playable mPlaceholderPlayable;

    private final AudioFocusHelper mAudioFocusHelper;
    private final MetadataHelper mMetadataHelper;
    /**
     * Non-null only while a fadeout is set up; while set, starts leave the volume alone.
     */
    private VolumeFadeoutHelper mVolumeFadeoutHelper;

    /**
     * elapsedRealtime of the first error of the current retry series.
     */
    private long mRestartSeriesTime = UNKNOWN_TIME;
    /**
     * Last state reported for the current playable; setPlaybackError reads it to decide whether
     * the placeholder should start.
     */
    private int mLastPlayableState = PlaybackStateCompat.STATE_NONE;

    private static void log(final String message) {
    }

    /**
     * Throws on a null context; the metadata helper reports back through dispatchMetadata.
     */
    PlaybackManager(final Context context) {
        super();
        Assertions.throwIfNull(context);
        mContext = context;
        final ArtManager artManager = UltimaProvidersFactory.getInstance(mContext).getArtManager();
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusHelper = new AudioFocusHelper(audioManager);
        mMetadataHelper = new MetadataHelper(context, artManager, (metadata) -> dispatchMetadata(metadata));
    }

    /**
     * The restart is the only deferred operation; removing it keeps a scheduled retry from
     * overriding a newer command.
     */
    private void cancelPendingOperations() {
        mHandler.removeMessages(MESSAGE_RESTART);
    }

    private void dispatchMetadata(final MediaMetadataCompat metadata) {
        log("dispatchMediaMetadata");
        if (mCallback != null) mCallback.onMetadataChanged(metadata);
    }

    private void dispatchPlaybackState(final PlaybackStateCompat state) {
        log("dispatchPlaybackState");
        if (mCallback != null) mCallback.onPlaybackStateChanged(state);
    }

    private void dispatchQueue() {
        log("dispatchQueue");
        if (mCallback != null) mCallback.onQueueChanged(null, mQueue);
    }

    /**
     * Returns the first item at or after position that has both a media id and a media URI, or
     * null when position is out of range (including the -1 from a failed lookup) or no later item
     * qualifies. Example: position 2 in a five-item list where item 2 has no URI returns item 3 if
     * it has both.
     */
    private static MediaSessionCompat.QueueItem findQueueItemAt(final List<MediaSessionCompat.QueueItem> list, final int position) {
        if (position >= 0 && position < list.size()) {
            final Iterator<MediaSessionCompat.QueueItem> i = list.listIterator(position);
            while (i.hasNext()) {
                final MediaSessionCompat.QueueItem item = i.next();
                final MediaDescriptionCompat descr = item.getDescription();
                if (descr.getMediaId() != null && descr.getMediaUri() != null) return item;
            }
        }
        return null;
    }

    /**
     * Linear search by queue id; returns -1 when absent.
     */
    private static int findQueueItemById(final List<MediaSessionCompat.QueueItem> list, final long id) {
        for (int i = 0, size = list.size(); i < size; i++) {
            if (list.get(i).getQueueId() == id) return i;
        }
        return -1;
    }

    /**
     * Starts from the playable's mask, clears the actions this manager decides itself, adds the
     * always-supported ones, then either strips seeking, navigation and repeat for live items or
     * enables queue navigation from the queue's ends. Example: queue ids [7, 8, 9] with current id
     * 7 gains SKIP_TO_QUEUE_ITEM and SKIP_TO_NEXT but not SKIP_TO_PREVIOUS. Shuffle is cleared and
     * never added back.
     */
    private long getPlaybackActions(final Playable playable, final long currentQueueItemId) {
        // Actions.
        long actions = playable.getAllowedActions();
        // Stop, prev/next track, set rating, skip to queue item.
        actions &= ~(PlaybackStateCompat.ACTION_STOP);
        actions &= ~(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        actions &= ~(PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        actions &= ~(PlaybackStateCompat.ACTION_SET_RATING);
        actions &= ~(PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
        // Play from uri, prepare, prepare from uri.
        actions &= ~(PlaybackStateCompat.ACTION_PLAY_FROM_URI);
        actions &= ~(PlaybackStateCompat.ACTION_PREPARE);
        actions &= ~(PlaybackStateCompat.ACTION_PREPARE_FROM_URI);
        // Repeat, shuffle.
        actions &= ~(PlaybackStateCompat.ACTION_SET_REPEAT_MODE);
        actions &= ~(PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE_ENABLED);
        // Always supported actions.
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        actions |= PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID;
        actions |= PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH;
        actions |= PlaybackStateCompat.ACTION_STOP;
        actions |= PlaybackStateCompat.ACTION_SET_REPEAT_MODE;
        // Remove actions if it's a live stream.
        if (MusicContentHelper.isLive(mCurrentQueueItem)) {
            // Rewind, fast-forward.
            actions &= ~(PlaybackStateCompat.ACTION_REWIND);
            actions &= ~(PlaybackStateCompat.ACTION_FAST_FORWARD);
            // Prev/next track.
            actions &= ~(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            actions &= ~(PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            // Seek.
            actions &= ~(PlaybackStateCompat.ACTION_SEEK_TO);
            // Skip to queue item.
            actions &= ~(PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
            // Set repeat.
            actions &= ~(PlaybackStateCompat.ACTION_SET_REPEAT_MODE);
        } else if (currentQueueItemId != MediaSessionCompat.QueueItem.UNKNOWN_ID && mQueue.size() > 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            if (mQueue.get(0).getQueueId() != currentQueueItemId) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            if (mQueue.get(mQueue.size() - 1).getQueueId() != currentQueueItemId) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        return actions;
    }

    /**
     * Makes sure the current playable is an ExoPlayerPlayable, releasing any other one without
     * notifying listeners, then reports SKIPPING_TO_QUEUE_ITEM and starts the item.
     */
    private void playQueueItem(final MediaSessionCompat.QueueItem item, final boolean playWhenReady) {
        final MediaDescriptionCompat descr = item.getDescription();
        final String mediaId = descr.getMediaId();
        // Reference comparison, so replaying the same item object (repeat, restart) does not
        // re-notify metadata.
        if (mCurrentQueueItem != item) {
            mCurrentQueueItem = item;
            mMetadataHelper.notifyMetadata(mediaId);
        }

        if (!(mPlayable instanceof ExoPlayerPlayable)) {
            // Release old playable.
            if (mPlayable != null) {
                mPlayable.stop(false);
                mPlayable.setHostCallback(null);
                mPlayable = null;
            }
            // Create ExoPlayer playable.
            mPlayable = new ExoPlayerPlayable(mContext, mAudioFocusHelper);
            mPlayable.setHostCallback(this);
        }

        // Placeholder player for the "No connection" screen.
        if (mContext.getResources().getBoolean(R.bool.NOCONNECTION_PLAYER_ENABLED) && mPlaceholderPlayable == null) {
            mPlaceholderPlayable = new PlaceholderPlayable(mContext, mAudioFocusHelper);
            mPlaceholderPlayable.setHostCallback(this);
        }

        // Dispatched before start, so listeners see the skip before any state the playable
        // reports.
        setPlaybackState(mPlayable, PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM);
        if (mVolumeFadeoutHelper == null) mPlayable.setVolume(MAX_VOLUME);
        mPlayable.start(mediaId, descr.getMediaUri(), playWhenReady);
    }

    /**
     * Safe to call repeatedly; returns at once when no helper is set.
     */
    private void releaseFadeoutVolumeHelper() {
        if (mVolumeFadeoutHelper == null) return;
        mVolumeFadeoutHelper.cancel();
        mVolumeFadeoutHelper = null;
    }

    /**
     * Runs from the delayed MESSAGE_RESTART; finds the current item again by media id, or starts
     * from index 0 when there is none, and plays it with playWhenReady true.
     */
    private void restart() {
        log("restart");
        cancelPendingOperations();
        final int index = mCurrentQueueItem == null
                ? 0
                : MusicContentHelper.findQueueItemIndex(mQueue, mCurrentQueueItem.getDescription().getMediaId());
        final MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, index);
        if (item != null) playQueueItem(item, true);
    }

    void fastForward() {
        // Example: at 65 000 ms the playable is asked to seek to 75 000 ms.
        if (mPlayable != null) mPlayable.seekTo((int) (mPlayable.getCurrentPosition() + FAST_FORWARD_TIME_MILLIS));
    }

    /**
     * Cancels a pending restart and fadeout, stops the old playable without notifying, replaces
     * the queue and publishes it, then plays the first playable item at or after index. The
     * metadata helper is initialised before playQueueItem so its notifyMetadata call can find the
     * new entries.
     */
    void loadQueue(final List<MediaSessionCompat.QueueItem> list, final Map<String, MediaMetadataCompat> metadata, final int index, boolean playWhenReady) {
        log("loadQueue");
        cancelPendingOperations();
        releaseFadeoutVolumeHelper();
        // Stop the playable.
        if (mPlayable != null) mPlayable.stop(false);
        // Init the metadata helper.
        mMetadataHelper.init(metadata);
        // Update the queue.
        mQueue.clear();
        mQueue.ensureCapacity(list.size());
        mQueue.addAll(list);
        dispatchQueue();
        // Reset current item.
        mCurrentQueueItem = null;
        // Start playing.
        final MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, index);
        // No playable item from index onward: metadata is cleared and PAUSED is reported only if a
        // playable already exists.
        if (item == null) {
            mMetadataHelper.notifyNoMetadata();
            if (mPlayable != null) setPlaybackState(mPlayable, PlaybackStateCompat.STATE_PAUSED);
        } else {
            playQueueItem(item, playWhenReady);
        }
    }

    /**
     * Live items are stopped rather than paused and the manager reports PAUSED itself; for other
     * items no state is dispatched here.
     */
    void pause() {
        log("pause");
        cancelPendingOperations();
        releaseFadeoutVolumeHelper();
        if (mPlayable != null) {
            if (MusicContentHelper.isLive(mCurrentQueueItem)) {
                // Stop the playable.
                mPlayable.stop(false);
                setPlaybackState(mPlayable, PlaybackStateCompat.STATE_PAUSED);
            } else {
                // Pause the playable.
                mPlayable.pause();
            }
        }
    }

    /**
     * Reuses an existing helper, which stays bound to the playable it was created with. On
     * completion pause() already releases the helper, so the following release call finds nothing
     * to do.
     */
    void pauseWithFadeout(final int timeMillis) {
        if (mPlayable == null) return;
        mVolumeFadeoutHelper = mVolumeFadeoutHelper == null
                ? new VolumeFadeoutHelper(mPlayable)
                : mVolumeFadeoutHelper;
        mVolumeFadeoutHelper.fadeout(timeMillis, () -> {
            pause();
            releaseFadeoutVolumeHelper();
        });
    }

    /**
     * Stops playback and clears the queue first, then destroys the metadata helper.
     */
    void release() {
        log("release");
        stop();
        mMetadataHelper.destroy();
    }

    void rewind() {
        // Example: at 25 000 ms the playable is asked to seek to 15 000 ms.
        if (mPlayable != null) mPlayable.seekTo((int) (mPlayable.getCurrentPosition() - REWIND_TIME_MILLIS));
    }

    void seekTo(final int msec) {
        if (mPlayable != null) mPlayable.seekTo(msec);
    }

    /**
     * Forwards the session id only when it comes from the current playable.
     */
    void setAudioSessionId(final Playable playable, final int sessionId) {
        if (mCallback != null && playable == mPlayable) mCallback.onAudioSessionId(sessionId);
    }

    void setCallback(final Callback callback) {
        mCallback = callback;
    }

    /**
     * Live streams report changing metadata; only when title or subtitle differ from the stored
     * description does the current queue item get a new description, so repeated identical reports
     * cause no queue updates.
     */
    void setMediaMetadata(final Playable playable, final MediaMetadataCompat mediaMetadata) {
        if (playable == mPlayable && MusicContentHelper.isLive(mCurrentQueueItem)) {
            // Get current/new MediaDescription.
            final String currentQueueItemMediaId = mCurrentQueueItem.getDescription().getMediaId();
            final MediaMetadataCompat currentMediaMetadata = mMetadataHelper.getMetadata(currentQueueItemMediaId);
            final MediaDescriptionCompat currentMediaDescription = currentMediaMetadata == null ? null : currentMediaMetadata.getDescription();
            final MediaDescriptionCompat newMediaDescription = mediaMetadata.getDescription();
            // Update queue only if metadata has changed.
            if (currentMediaDescription == null
                    || !TextUtils.equals(currentMediaDescription.getTitle(), newMediaDescription.getTitle())
                    || !TextUtils.equals(currentMediaDescription.getSubtitle(), newMediaDescription.getSubtitle())) {
                // The queue id is kept so findQueueItemById and the active queue id in dispatched
                // states stay valid.
                mCurrentQueueItem = new MediaSessionCompat.QueueItem(newMediaDescription, mCurrentQueueItem.getQueueId());
                for (int i = 0; i < mQueue.size(); i++) {
                    if (mQueue.get(i).getQueueId() == mCurrentQueueItem.getQueueId()) {
                        mQueue.set(i, mCurrentQueueItem);
                        break;
                    }
                }
                dispatchQueue();
                mMetadataHelper.onMetadataChangedByPlayer(mediaMetadata);
            }
        }
    }

    /**
     * With repeat on, the same item object replays; otherwise the next playable item starts, and
     * at the queue's end the current item is cleared and PAUSED is reported with an unknown queue
     * id.
     */
    void setPlaybackCompleted(final Playable playable) {
        if (playable == mPlayable && mCurrentQueueItem != null) {
            if (mRepeatEnabled) playQueueItem(mCurrentQueueItem, true);
            else if (!skipToNextQueueItem()) {
                mCurrentQueueItem = null;
                setPlaybackState(playable, PlaybackStateCompat.STATE_PAUSED);
            }
        }
    }

    /**
     * Retries while the item is live or repeat is on and the series is under a minute old.
     * Example: a first error at 100 000 ms starts the series; an error at 130 000 ms (30 000
     * elapsed) retries; one at 165 000 ms (65 000 elapsed) ends the series and skips to the next
     * item or reports STATE_ERROR.
     */
    void setPlaybackError(final Playable playable, final int code, final String message) {
        if (playable == mPlayable) {
            final boolean repeat = MusicContentHelper.isLive(mCurrentQueueItem) || mRepeatEnabled;
            final boolean canRestart = mRestartSeriesTime == UNKNOWN_TIME || SystemClock.elapsedRealtime() - mRestartSeriesTime < MAX_RESTART_TIME_MS;
            if (repeat && canRestart) {
                if (mRestartSeriesTime == UNKNOWN_TIME) mRestartSeriesTime = SystemClock.elapsedRealtime();
                cancelPendingOperations();
                // mLastPlayableState is read before setPlaybackState overwrites it with
                // CONNECTING, so the placeholder starts only if the error interrupted playback.
                if (mLastPlayableState == PlaybackStateCompat.STATE_PLAYING && mPlaceholderPlayable != null) mPlaceholderPlayable.start();
                setPlaybackState(mPlayable, PlaybackStateCompat.STATE_CONNECTING);
                final Message msg = mHandler.obtainMessage(MESSAGE_RESTART);
                mHandler.sendMessageDelayed(msg, RESTART_TIMEOUT_MILLIS);
            } else {
                // Reset the restart series time.
                mRestartSeriesTime = UNKNOWN_TIME;
                // When skipping succeeds the error is not reported. Otherwise the state is built
                // here rather than through setPlaybackState so it can carry the error code and
                // message, hence mLastPlayableState is set by hand.
                if (!skipToNextQueueItem()) {
                    if (mPlaceholderPlayable != null) mPlaceholderPlayable.pause();
                    final long queueId = mCurrentQueueItem == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID : mCurrentQueueItem.getQueueId();
                    final long actions = getPlaybackActions(playable, queueId);
                    mLastPlayableState = PlaybackStateCompat.STATE_ERROR;
                    dispatchPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(mLastPlayableState, playable.getCurrentPosition(), 1)
                            .setBufferedPosition(playable.getBufferedPosition())
                            .setErrorMessage(code, message)
                            .setActiveQueueItemId(queueId)
                            .setActions(actions)
                            .build());
                }
            }
        }
    }

    /**
     * Records the state, ends any retry series on PLAYING and dispatches the state at speed 1 with
     * positions, active queue id and actions. The placeholder runs while buffering and is paused
     * on PLAYING or PAUSED; other states leave it as it is.
     */
    void setPlaybackState(final Playable playable, final int state) {
        if (playable == mPlayable) {
            mLastPlayableState = state;
            // Actions.
            if (state == PlaybackStateCompat.STATE_PLAYING) mRestartSeriesTime = UNKNOWN_TIME;
            // Dispatch.
            final long queueId = mCurrentQueueItem == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID : mCurrentQueueItem.getQueueId();
            final long actions = getPlaybackActions(playable, queueId);
            dispatchPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(state, playable.getCurrentPosition(), 1)
                    .setBufferedPosition(playable.getBufferedPosition())
                    .setActiveQueueItemId(queueId)
                    .setActions(actions)
                    .build());
            // Placeholder playable.
            if (state == PlaybackStateCompat.STATE_BUFFERING && mPlaceholderPlayable != null) {
                mPlaceholderPlayable.start();
            } else if ((state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) && mPlaceholderPlayable != null) {
                mPlaceholderPlayable.pause();
            }
        }
    }

    void setRepeatEnabled(final boolean enabled) {
        mRepeatEnabled = enabled;
    }

    /**
     * Looks up the current item by queue id and plays the first playable item after it; returns
     * whether one started. If the id is no longer in the queue, -1 + 1 = 0 makes the scan start at
     * the head.
     */
    boolean skipToNextQueueItem() {
        cancelPendingOperations();
        if (mCurrentQueueItem != null) {
            final int index = findQueueItemById(mQueue, mCurrentQueueItem.getQueueId());
            final MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, index + 1);
            if (item != null) {
                playQueueItem(item, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Example: in [A, B, C] with C current the scan starts at index 1 and plays B if it is
     * playable. With the first item current the index is -1 and false is returned.
     */
    boolean skipToPreviousQueueItem() {
        cancelPendingOperations();
        if (mCurrentQueueItem != null) {
            final int index = findQueueItemById(mQueue, mCurrentQueueItem.getQueueId());
            final MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, index - 1);
            if (item != null) {
                playQueueItem(item, true);
                return true;
            }
        }
        return false;
    }

    /**
     * A request for the current item's id does nothing; an unknown id yields -1 and nothing plays.
     * If the target is unplayable, the next playable item after it plays.
     */
    void skipToQueueItem(final long id) {
        cancelPendingOperations();
        if (mCurrentQueueItem == null || mCurrentQueueItem.getQueueId() != id) {
            final int index = findQueueItemById(mQueue, id);
            final MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, index);
            if (item != null) playQueueItem(item, true);
        }
    }

    boolean start() {
        log("start");
        releaseFadeoutVolumeHelper();
        cancelPendingOperations();
        // With no current item, or a live one, a queue item is looked up again, but it is played
        // only if it is not live; otherwise false is returned.
        if (mCurrentQueueItem == null || MusicContentHelper.isLive(mCurrentQueueItem)) {
            final int index = mCurrentQueueItem == null
                    ? 0
                    : MusicContentHelper.findQueueItemIndex(mQueue, mCurrentQueueItem.getDescription().getMediaId());
            final MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, index);
            if (item != null && !MusicContentHelper.isLive(item)) {
                playQueueItem(item, true);
                return true;
            }
        } else if (mPlayable != null) {
            if (mVolumeFadeoutHelper == null) mPlayable.setVolume(MAX_VOLUME);
            mPlayable.start();
            return true;
        }
        return false;
    }

    /**
     * Stops and detaches everything and publishes an empty queue and no metadata.
     */
    void stop() {
        log("stop");
        cancelPendingOperations();
        // Stop the playable.
        if (mPlayable != null) mPlayable.stop(false);
        // Reset state.
        mQueue.clear();
        mMetadataHelper.shutdown();
        releaseFadeoutVolumeHelper();
        dispatchQueue();
        mCurrentQueueItem = null;
        mMetadataHelper.notifyNoMetadata();
        if (mPlayable != null) {
            // NONE is dispatched before mPlayable is cleared, because setPlaybackState ignores any
            // playable that is not current.
            setPlaybackState(mPlayable, PlaybackStateCompat.STATE_NONE);
            mPlayable.setHostCallback(null);
            mPlayable = null;
        }
        if (mPlaceholderPlayable != null) {
            mPlaceholderPlayable.setHostCallback(null);
            mPlaceholderPlayable.stop(false);
            mPlaceholderPlayable = null;
        }
    }

    /**
     * Receives every update the manager dispatches; dispatchQueue always passes a null queue
     * title.
     */
    interface Callback extends OnAudioSessionIdListener {

        void onMetadataChanged(final MediaMetadataCompat metadata);

        void onPlaybackStateChanged(final PlaybackStateCompat state);

        void onQueueChanged(final CharSequence queueTitle, final List<MediaSessionCompat.QueueItem> queue);

    }

}
