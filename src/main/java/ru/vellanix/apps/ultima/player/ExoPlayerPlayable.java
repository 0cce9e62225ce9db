/*
 * Adapts an ExoAudioPlayer to the PlaybackManager.Playable contract. It turns the player's info,
 * error, metadata and audio-session callbacks into calls on the host PlaybackManager set through
 * setHostCallback. Starting takes the CPU wake lock, registers the noisy and network receivers and
 * requests audio focus before the player gets work. Stop undoes all of these, and pause undoes all
 * but the Wi-Fi lock. The flag mPlayOnAudioFocusGain is shared by the start methods, the info
 * listener and focus changes, and configurePlaybackState consumes it to begin playback once focus
 * allows. Listeners are attached on each start and detached on stop, so callbacks reach the
 * manager between those two calls.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import ru.vellanix.apps.ultima.player.exoplayer.ExoAudioPlayer;
import ru.vellanix.apps.ultima.utils.Utils;

final class ExoPlayerPlayable extends AbstractLocalPlayer implements PlaybackManager.Playable {
    private static final String LOCK_TAG = "Player";
    /**
     * Set when playback should begin as soon as the player and audio focus allow it. The READY
     * transition overwrites it with playWhenReady, configurePlaybackState clears it after
     * starting, and stop clears it unconditionally.
     */
    private boolean mPlayOnAudioFocusGain;
    private PlaybackManager mPlaybackManager;
    /**
     * Volume chosen by the caller, kept apart from focus ducking so ducking can scale it without
     * losing it.
     */
    private float mMasterVolume = 1.0f;
    /**
     * Reports a decoder that fails to initialize as ERROR_CODE_NOT_SUPPORTED and any other failure
     * as ERROR_CODE_UNKNOWN_ERROR.
     */
    private final ExoAudioPlayer.OnErrorListener mOnErrorListener = (player, throwable) -> {
        // stop(false) detaches the listeners and releases the player, so no further callbacks
        // follow the error and no STOPPED state is sent alongside it.
        stop(false);
        if (mPlaybackManager != null) {
            int errorCode = PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR;
            if (throwable instanceof ExoPlaybackException && throwable.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED;
            }
            mPlaybackManager.setPlaybackError(this, errorCode, null);
        }
    };
    private final ExoAudioPlayer.OnInfoListener mOnInfoListener = new ExoAudioPlayer.OnInfoListener() {
        // Last player state seen, so the listener reacts to transitions rather than to repeated
        // reports of the same state.
        private int mState = ExoPlayer.STATE_IDLE;

        @Override
        public void onInfo(ExoAudioPlayer player, boolean playWhenReady, int playerState) {
            log("onInfo " + playerState + " playWhenReady " + playWhenReady);
            if (playerState == ExoPlayer.STATE_IDLE) {
                if (mState != playerState) {
                    mState = playerState;
                }
            } else if (playerState == ExoPlayer.STATE_BUFFERING) {
                if (mState != playerState) {
                    mState = playerState;
                    // A player that is already playing is reported as rebuffering, and one not yet
                    // playing as connecting.
                    if (player.isPlaying()) {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                    } else {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                    }
                }

            } else if (playerState == ExoPlayer.STATE_READY) {
                // Only the BUFFERING to READY transition acts. With playWhenReady true it goes
                // through configurePlaybackState, so focus is checked before PLAYING is sent; with
                // false it reports PAUSED.
                if (mState == ExoPlayer.STATE_BUFFERING) {
                    mPlayOnAudioFocusGain = playWhenReady;
                    if (playWhenReady) {
                        configurePlaybackState();
                    } else {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                }
                // Recorded even when the previous state was not BUFFERING, so for example IDLE to
                // READY triggers nothing.
                mState = playerState;

            } else if (playerState == ExoPlayer.STATE_ENDED) {
                if (mState != playerState) {
                    mState = playerState;
                    // Locks, receivers and the player are released before the manager is told the
                    // item completed.
                    stop(false);
                    if (mPlaybackManager != null) {
                        mPlaybackManager.setPlaybackCompleted(ExoPlayerPlayable.this);
                    }
                }
            }
        }
    };
    private final ExoAudioPlayer.OnMetadataListener mOnMetadataListener = (player, metadata) -> {
        if (mPlaybackManager != null) {
            mPlaybackManager.setMediaMetadata(this, metadata);
        }
    };
    private final ExoAudioPlayer mPlayer;
    /**
     * Forwards every new session id to the manager, which receives C.AUDIO_SESSION_ID_UNSET again
     * from stop.
     */
    private final ExoAudioPlayer.OnAudioSessionIdChangedListener mOnAudioSessionIdChangedListener = (player, audioSessionId) -> dispatchAudioSessionId(audioSessionId);

    ExoPlayerPlayable(Context context, AudioFocusHelper audioFocusHelper) {
        super(context, LOCK_TAG, audioFocusHelper);
        mPlayer = new ExoAudioPlayer(context);
    }

    private static void log(String msg) {
    }

    /**
     * Builds the transport action mask. Play, pause and play/pause are always set; fast-forward
     * and rewind follow the player's seek abilities, and SEEK_TO is added when either is present.
     * For example, a stream that can only seek backward gets PLAY, PAUSE, PLAY_PAUSE, REWIND and
     * SEEK_TO.
     */
    private static long getPlayerActionFlags(ExoAudioPlayer player) {
        long actions = 0;
        if (player.canSeekForward()) {
            actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;

        }

        if (player.canSeekBackward()) {
            actions |= PlaybackStateCompat.ACTION_REWIND;
        }

        if (Utils.hasFlag(actions, PlaybackStateCompat.ACTION_FAST_FORWARD) || Utils.hasFlag(actions, PlaybackStateCompat.ACTION_REWIND)) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }
        return actions;
    }

    /**
     * With no focus it pauses. Otherwise it sets the volume for normal or ducked focus, and if a
     * start is pending it takes the locks and receivers and starts the player if needed.
     */
    private void configurePlaybackState() {
        log("configurePlaybackState");
        if (getAudioFocusState() == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS) {
            pause();
        } else {
            setPlayerVolume(mMasterVolume, getAudioFocusState());
            if (mPlayOnAudioFocusGain) {
                requestAudioFocus();
                // Cleared here so a later focus change or READY callback restarts playback only if
                // the flag has been set again.
                mPlayOnAudioFocusGain = false;
                acquireCpuWakeLock();
                registerAudioNoisyReceiver();
                registerNetworkStateReceiver();
                if (!mPlayer.isPlaying()) {
                    log("configurePlaybackState start");
                    mPlayer.start();
                }
                // Checked again after start; PLAYING is reported only when the player confirms it
                // is playing.
                if (mPlayer.isPlaying()) {
                    dispatchPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        }
    }

    private void dispatchAudioSessionId(int value) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setAudioSessionId(ExoPlayerPlayable.this, value);
        }
    }

    private void dispatchPlaybackState(int value) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setPlaybackState(ExoPlayerPlayable.this, value);
        }
    }

    @Override
    protected final void onNetworkDisconnect() {

    }

    @Override
    protected final void onAudioFocusChanged(int focusState) {
        // Losing focus while playing: resume once focus is regained
        if (focusState == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS && mPlayer.isPlaying()) {
            mPlayOnAudioFocusGain = true;
        }
        // Regaining focus resumes if the flag is set, ducking lowers the volume, and losing focus
        // pauses.
        configurePlaybackState();
    }

    @Override
    protected final void onAudioBecomingNoisy() {
        // Pauses without setting mPlayOnAudioFocusGain, so a later focus gain does not resume
        // playback.
        pause();
    }

    @Override
    public void pause() {
        log("pause");

        // PAUSED is reported only when the player can pause. Focus, receivers and the CPU lock are
        // released either way, and the Wi-Fi lock is kept.
        if (mPlayer.canPause()) {
            mPlayer.pause();
            dispatchPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }

        clearAudioFocus();

        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        releaseCpuWakeLock();
    }

    @Override
    public void start(String id, Uri uri, boolean playWhenReady) {
        // Becomes playWhenReady once the player passes from BUFFERING to READY.
        mPlayOnAudioFocusGain = true;

        acquireCpuWakeLock();
        registerAudioNoisyReceiver();
        registerNetworkStateReceiver();

        requestAudioFocus();

        acquireWifiLock();

        // Listeners are attached before setAudioUri so the first state changes are delivered.
        attachPlayerListeners();
        mPlayer.setAudioUri(id, uri, playWhenReady);
    }

    private void attachPlayerListeners() {
        mPlayer.setOnInfoListener(mOnInfoListener);
        mPlayer.setOnMetadataListener(mOnMetadataListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setOnAudioSessionIdChanged(mOnAudioSessionIdChangedListener);
    }

    @Override
    public void seekTo(int whereTo) {
        // Clamps the target into 0..duration and skips the seek when the duration is not positive
        // or the position already matches. For example, with a duration of 180000 and whereTo
        // 200000, it seeks to 180000.
        int duration = mPlayer.getDuration();
        int pos = mPlayer.getCurrentPosition();
        if (duration <= 0) {
            return;
        }
        if (whereTo < 0) {
            whereTo = 0;
        }
        if (whereTo > duration) {
            whereTo = duration;
        }
        if (pos == whereTo) {
            return;
        }
        mPlayer.seekTo(whereTo);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer.getBufferedPosition();
    }

    @Override
    public long getAllowedActions() {
        return getPlayerActionFlags(mPlayer);
    }

    @Override
    public void stop(boolean notifyListeners) {
        log("stop");
        mPlayOnAudioFocusGain = false;

        // Listeners are removed first so the pause and release below do not call back into the
        // info or error listeners.
        mPlayer.setOnMetadataListener(null);
        mPlayer.setOnInfoListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnAudioSessionIdChanged(null);

        // The player is released and the session id reset whenever one exists, also while it is
        // still connecting, so a stop before READY cannot leave it to start playing later.
        if (mPlayer.canPause()) {
            mPlayer.pause();
            mPlayer.releasePlayer(false);
            dispatchAudioSessionId(C.AUDIO_SESSION_ID_UNSET);

            // The error and end-of-track paths pass false, so the manager sees only their own
            // error or completion report.
            if (notifyListeners) {
                dispatchPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        clearAudioFocus();

        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        // Unlike pause, stop also drops the Wi-Fi lock.
        releaseWifiLock();
        releaseCpuWakeLock();
    }

    @Override
    public void setHostCallback(PlaybackManager callback) {
        mPlaybackManager = callback;
    }

    /**
     * Multiplies the focus volume by the master volume and caps the result at 1. For example,
     * ducked focus with a master of 1.0 gives VOLUME_DUCK, and any product above 1 is set to 1.0.
     */
    private void setPlayerVolume(float masterVolume, int audioFocus) {
        float audioFocusVolume;
        if (audioFocus == AudioFocusHelper.AUDIO_FOCUS_CAN_DUCK) {
            audioFocusVolume = VOLUME_DUCK;
        } else {
            audioFocusVolume = VOLUME_NORMAL;
        }
        float volume = audioFocusVolume * masterVolume;
        volume = Math.min(1.0f, volume);
        mPlayer.setVolume(volume);
    }

    @Override
    public void setVolume(float volume) {
        // Stored so it survives focus changes, then applied at once under the current focus state.
        mMasterVolume = volume;
        setPlayerVolume(mMasterVolume, getAudioFocusState());
    }

    @Override
    public float getVolume() {
        return mMasterVolume;
    }

    /**
     * Resumes the current item. Unlike start(id, uri, playWhenReady), it calls
     * configurePlaybackState directly and takes no Wi-Fi lock.
     */
    @Override
    public void start() {
        mPlayOnAudioFocusGain = true;

        acquireCpuWakeLock();
        registerAudioNoisyReceiver();
        registerNetworkStateReceiver();

        requestAudioFocus();

        // A stop after an error detached the listeners; the player is prepared again on start.
        attachPlayerListeners();
        // If focus is absent at this point, configurePlaybackState pauses instead of starting.
        configurePlaybackState();
    }
}
