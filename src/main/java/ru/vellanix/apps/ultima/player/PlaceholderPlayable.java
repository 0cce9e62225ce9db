/*
 * Plays a shuffled list of bundled placeholder sounds through ExoAudioPlayer, acting as a Playable
 * for PlaybackManager. start loads the clips the first time and later resumes through
 * configurePlaybackState; pause and stop release audio focus, the receivers and the locks. The
 * info, error and audio-session listeners turn player events into playback states, errors,
 * completion and session ids reported to the host, and nothing is reported while no host is set.
 * The audio focus state decides whether playback runs, runs ducked or pauses, and
 * mPlayOnAudioFocusGain records whether playback should resume.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vellanix.apps.ultima.player.exoplayer.ExoAudioPlayer;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.Lists;

final class PlaceholderPlayable extends AbstractLocalPlayer implements PlaybackManager.Playable {

    /**
     * Prefix of the media ids: the clip at index i gets this prefix followed by i.
     */
    private static final String AUDIO_PLACEHOLDER_MEDIA_ID = "placeholder_media_id";

    private static final Uri[] PLACEHOLDER_URIS = {
            Uri.parse("asset:///sounds/noconnection1.mp4"),
            Uri.parse("asset:///sounds/noconnection2.mp4"),
            Uri.parse("asset:///sounds/noconnection3.mp4"),
            Uri.parse("asset:///sounds/noconnection4.mp4")
    };

    private static final String LOCK_TAG = "PlaceholderPlayer";

    private final ExoAudioPlayer mPlayer;
    private PlaybackManager mPlaybackManager;
    /**
     * Volume asked for by the host; the player gets this times the focus gain factor, capped at 1.
     */
    private float mMasterVolume = 1.0f;

    /**
     * True until start loads the clips and again after stop; it decides whether start loads the
     * clips or only resumes.
     */
    private boolean mPlaybackStopped = true;
    /**
     * Set when playback should start once focus allows; configurePlaybackState clears it when it
     * acts on it, so resuming happens once.
     */
    private boolean mPlayOnAudioFocusGain;

    /**
     * A decoder initialization failure is reported as ERROR_CODE_NOT_SUPPORTED, and every other
     * error as ERROR_CODE_UNKNOWN_ERROR.
     * Playback is stopped first, without notifying listeners.
     */
    private final ExoAudioPlayer.OnErrorListener mOnErrorListener = (player, error) -> {

        stop(false);
        if (mPlaybackManager != null) {
            int errorCode = PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR;
            if (error instanceof ExoPlaybackException) {
                if (error.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED;
                }
            }
            mPlaybackManager.setPlaybackError(this, errorCode, null);
        }
    };

    private final ExoAudioPlayer.OnInfoListener mOnInfoListener = new ExoAudioPlayer.OnInfoListener() {

        // Last player state seen. Changes are reported only on a transition, so two BUFFERING
        // events in a row report only once.
        private int mState = Player.STATE_IDLE;

        @Override
        public void onInfo(ExoAudioPlayer player, boolean playWhenReady, int state) {
            log("onInfo " + state + " playWhenReady " + playWhenReady);

            // Buffering while the player is playing is reported as BUFFERING, otherwise as
            // CONNECTING.
            if (state == ExoPlayer.STATE_BUFFERING) {
                if (mState != state) {
                    mState = state;
                    if (player.isPlaying()) {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                    } else {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                    }
                }
            } else if (state == ExoPlayer.STATE_ENDED) {
                if (mState != state) {
                    // Stops without a STOPPED report; the host learns of the end through
                    // setPlaybackCompleted instead.
                    mState = state;
                    stop(false);
                    if (mPlaybackManager != null) {
                        mPlaybackManager.setPlaybackCompleted(PlaceholderPlayable.this);
                    }
                }
            } else if (state == ExoPlayer.STATE_READY) {
                // READY counts only when it comes right after BUFFERING. playWhenReady true goes
                // through configurePlaybackState, which may start playback and report PLAYING;
                // false reports PAUSED. READY after IDLE or READY only records the state.
                if (mState == ExoPlayer.STATE_BUFFERING) {
                    mPlayOnAudioFocusGain = playWhenReady;
                    if (playWhenReady) {
                        configurePlaybackState();
                    } else {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                }
                mState = state;
            } else if (state == ExoPlayer.STATE_IDLE) {
                if (mState != state) {
                    mState = state;
                }
            }
        }
    };

    private final ExoAudioPlayer.OnAudioSessionIdChangedListener mOnAudioSessionIdChangedListener = (player, audioSessionId) -> dispatchAudioSessionId(audioSessionId);

    PlaceholderPlayable(Context context, AudioFocusHelper audioFocusHelper) {
        super(context, LOCK_TAG, audioFocusHelper);
        mPlayer = new ExoAudioPlayer(context);
        mPlayer.setRepeatMode(true);
    }

    @Override
    public long getAllowedActions() {
        return PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PLAY_PAUSE;
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer.getBufferedPosition();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public float getVolume() {
        return mMasterVolume;
    }

    @Override
    protected final void onAudioBecomingNoisy() {
        pause();
    }

    @Override
    protected final void onAudioFocusChanged(int audioFocusState) {

        // Losing focus while playing marks playback to resume. configurePlaybackState then pauses
        // on NO_FOCUS, or otherwise sets the volume and resumes if marked.
        if (audioFocusState == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS && mPlayer.isPlaying()) {
            mPlayOnAudioFocusGain = true;
        }

        configurePlaybackState();
    }

    @Override
    protected final void onNetworkDisconnect() {
        // NOOP
    }

    @Override
    public void pause() {
        log("pause");
        // The pause state is reported only if the player can pause, but focus, receivers and the
        // wake lock are released in every case.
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
    public void seekTo(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHostCallback(PlaybackManager hostCallback) {
        mPlaybackManager = hostCallback;
    }

    @Override
    public void setVolume(float masterVolume) {
        this.mMasterVolume = masterVolume;
        setPlayerVolume(mMasterVolume, getAudioFocusState());
    }

    @Override
    public void start() {

        // Set first so that configurePlaybackState, reached here or later from the READY event,
        // starts playback. On the first start the listeners are attached and the clips loaded, and
        // PLAYING arrives later through onInfo; after that, start resumes right away.
        mPlayOnAudioFocusGain = true;
        acquireCpuWakeLock();
        registerAudioNoisyReceiver();
        registerNetworkStateReceiver();
        requestAudioFocus();

        if (mPlaybackStopped) {
            mPlaybackStopped = false;

            mPlayer.setOnInfoListener(mOnInfoListener);
            mPlayer.setOnErrorListener(mOnErrorListener);
            mPlayer.setOnAudioSessionIdChanged(mOnAudioSessionIdChangedListener);

            List<Uri> uris = getPlaceholderUris();
            List<String> ids = getMediaIds(uris);
            mPlayer.setAudioUris(ids, uris, true);
        } else {
            configurePlaybackState();
        }
    }

    @Override
    public void start(String id, Uri uri, boolean playWhenReady) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(boolean notifyListeners) {
        log("stop");
        // The error and completion paths call this with notifyListeners false, so the host gets
        // only their own report and not an extra STOPPED.
        mPlaybackStopped = true;
        mPlayOnAudioFocusGain = false;
        mPlayer.setOnMetadataListener(null);
        mPlayer.setOnInfoListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnAudioSessionIdChanged(null);

        if (mPlayer.canPause()) {
            mPlayer.pause();
            mPlayer.releasePlayer(false);
            // The unset session id tells the host that the old audio session is gone.
            dispatchAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
            if (notifyListeners) {
                dispatchPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        clearAudioFocus();
        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        releaseWifiLock();
        releaseCpuWakeLock();
    }

    private void configurePlaybackState() {

        log("configurePlaybackState");

        // NO_FOCUS pauses. Any other focus state sets the volume for that state and, if marked,
        // starts the player and reports PLAYING once it is actually playing.
        if (getAudioFocusState() == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS) {
            pause();
        } else {
            setPlayerVolume(mMasterVolume, getAudioFocusState());

            if (mPlayOnAudioFocusGain) {
                requestAudioFocus();
                mPlayOnAudioFocusGain = false;
                acquireCpuWakeLock();
                registerAudioNoisyReceiver();
                registerNetworkStateReceiver();

                if (!mPlayer.isPlaying()) {
                    log("configurePlaybackState start");
                    mPlayer.start();
                }

                if (mPlayer.isPlaying()) {
                    dispatchPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        }
    }

    private void setPlayerVolume(float volume, int audioFocusState) {
        // For example, master volume 1.0 under CAN_DUCK gives 1.0 × VOLUME_DUCK; Math.min keeps
        // the result at or below 1.
        float gainFactor = audioFocusState == AudioFocusHelper.AUDIO_FOCUS_CAN_DUCK ? VOLUME_DUCK : VOLUME_NORMAL;
        mPlayer.setVolume(Math.min(1, volume * gainFactor));
    }

    private void dispatchPlaybackState(int state) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setPlaybackState(this, state);
        }
    }

    private static void log(String message) {
    }

    private void dispatchAudioSessionId(int audioSessionId) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setAudioSessionId(this, audioSessionId);
        }
    }

    /**
     * For example, four URIs give ids ending in 0, 1, 2 and 3 in list order, so an id follows
     * position, not clip.
     */
    private static List<String> getMediaIds(List<Uri> uris) {

        Assertions.throwIfNull(uris);

        int size = uris.size();
        List<String> result = new ArrayList<>(size);
        for(int i = 0; i < size; i++) {
            result.add(AUDIO_PLACEHOLDER_MEDIA_ID + i);
        }
        return result;
    }

    private static List<Uri> getPlaceholderUris() {
        // Shuffled on each load, so every fresh start plays the clips in a new random order.
        List<Uri> uris = Lists.from(PLACEHOLDER_URIS);
        Collections.shuffle(uris);
        return uris;
    }

}
