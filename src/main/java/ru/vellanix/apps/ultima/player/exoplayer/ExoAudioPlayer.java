/*
 * Plays one audio URI or a list of them through a SimpleExoPlayer, exposing it through the
 * MediaPlayerControl calls and through its own listener interfaces. setAudioUris tears down any
 * current player, stores the ids and URIs as parallel lists and calls preparePlayer. preparePlayer
 * builds the player on demand, prepares a single or concatenated media source and sets
 * play-when-ready. Inner listeners turn ExoPlayer state changes, errors, audio session ids and ID3
 * title frames into callbacks on the registered listeners. A seek requested before the player is
 * ready is held in mTargetPosition and applied on the next READY state, which also lets
 * releasePlayer(true) followed by start() resume at the old position.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.MediaController;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vellanix.apps.ultima.player.MusicContentHelper;

/**
 * Обертка над библиотекой ExoPlayer, реализует {@link MediaController.MediaPlayerControl}, используется для воспроизведения медиа
 * через {@link android.widget.MediaController}
 */
public final class ExoAudioPlayer implements MediaController.MediaPlayerControl {

    /**
     * Returned by getAudioSessionId when there is no player or ExoPlayer reports no session id.
     */
    public static final int AUDIO_SESSION_ID_UNSET = 0;

    /**
     * States passed to OnInfoListener; transformState maps ExoPlayer's states onto them.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private static final String TAG = "ExoAudioPlayer";

    private static final String USER_AGENT = "ru.geedeonradio/ExoPlayer";

    /**
     * Handler() uses the looper of the constructing thread; it is handed to every media source
     * built through SetupUtils.
     */
    private final Handler mMainHandler = new Handler();

    private final Context mContext;
    /**
     * Parallel to mContentIds: index i of both lists is the same item, in the order the sources
     * are concatenated. setAudioUris keeps the two sizes equal.
     */
    private final List<Uri> mContentUris = new ArrayList<>();
    private final List<String> mContentIds = new ArrayList<>();
    private final DataSource.Factory mMediaDataSourceFactory;
    /**
     * True from STATE_READY until STATE_IDLE or until a new player is built; while it is false,
     * getCurrentPosition and getDuration return -1 and isPlaying returns false.
     */
    private boolean mIsPrepared;
    /**
     * Set for a new player, after a player error and after releasePlayer. preparePlayer prepares
     * the media source only while this flag is set.
     */
    private boolean mPlayerNeedsPrepare;
    /**
     * Pending seek in milliseconds, or null; trySeekToTargetPosition applies it once and clears
     * it.
     */
    private Long mTargetPosition;
    /**
     * Remembered so that a player built later by preparePlayer gets the same repeat mode.
     */
    private boolean mRepeat;

    private SimpleExoPlayer mMediaPlayer;

    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnAudioSessionIdChangedListener mOnAudioSessionIdChangedListener;
    private OnMetadataListener mOnMetadataListener;

    private final Player.EventListener mPlayerEventListener = new DefaultEventListner() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_READY:
                    // READY marks the player as prepared and applies any pending seek, such as a
                    // position saved by releasePlayer(true).
                    mIsPrepared = true;
                    trySeekToTargetPosition();
                    break;
                case Player.STATE_IDLE:
                    mIsPrepared = false;
                    break;
            }

            if (mOnInfoListener != null) {
                // transformState converts the raw ExoPlayer value, so listeners see only this
                // class's STATE_* constants.
                mOnInfoListener.onInfo(ExoAudioPlayer.this, playWhenReady, transformState(playbackState));
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // After an error the player sits idle, so the next preparePlayer, for example from
            // start(), prepares the source again instead of only setting play-when-ready.
            mPlayerNeedsPrepare = true;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(ExoAudioPlayer.this, e);
            }
        }
    };

    private final DefaultAudioRenderEventListener mAudioRenderEventListener = new DefaultAudioRenderEventListener() {

        @Override
        public void onAudioSessionId(int audioSessionId) {
            if (mOnAudioSessionIdChangedListener != null) {
                mOnAudioSessionIdChangedListener.onAudioSessionIdChanged(ExoAudioPlayer.this, audioSessionId);
            }
        }
    };

    private final MetadataOutput mInternalMetadataListener = (metadata) -> {
        if (mOnMetadataListener != null) {
            int currentContentIdx;
            // With a single URI the index is fixed at 0. Otherwise the current period index picks
            // the entry of the parallel lists, since buildMediaSource concatenates the sources in
            // list order.
            if (mContentUris.size() == 1) {
                // so, there is no concatenated media sources
                currentContentIdx = 0;
            } else {
                // TODO find out what we need here, window or period indexes? consider concatenation of HLS and other streams?
                currentContentIdx = mMediaPlayer.getCurrentPeriodIndex();
            }

            String currentContentId = mContentIds.get(currentContentIdx);
            Uri currentContentUri = mContentUris.get(currentContentIdx);

            // Each entry that is an ID3 text frame accepted by ExoUtils.isId3Title yields one
            // onMetadata call, so one metadata batch can produce several calls or none.
            for (int i = 0, count = metadata.length(); i < count; i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof TextInformationFrame) {
                    TextInformationFrame textId3 = (TextInformationFrame) entry;

                    if (ExoUtils.isId3Title(textId3)) {
                        MediaMetadataCompat metadataCompat = MusicContentHelper.parseTitleMetadata(currentContentId, currentContentUri, textId3.value);
                        // Inside the lambda, this is the enclosing ExoAudioPlayer.
                        mOnMetadataListener.onMetadata(this, metadataCompat);
                    }
                }
            }
        }
    };

    public ExoAudioPlayer(Context context) {
        mContext = context;
        // Built once with the shared bandwidth meter and reused for every media source this player
        // creates.
        mMediaDataSourceFactory = SetupUtils.buildDataSourceFactory(mContext, true, USER_AGENT);
    }

    /**
     * One URI gives its own source; several give a ConcatenatingMediaSource in list order. For
     * example, URIs a, b and c play as items 0, 1 and 2, which matches the index the metadata
     * listener reads.
     */
    private MediaSource buildMediaSource(List<Uri> mediaUris) {
        if (mediaUris.size() == 1) {
            return SetupUtils.buildMediaSource(mediaUris.get(0), mMediaDataSourceFactory, mMainHandler);
        } else {
            MediaSource[] sources = new MediaSource[mediaUris.size()];
            for (int i = 0, count = mediaUris.size(); i < count; i++) {
                sources[i] = SetupUtils.buildMediaSource(mediaUris.get(i), mMediaDataSourceFactory, mMainHandler);
            }
            return new ConcatenatingMediaSource(sources);
        }
    }

    /**
     * Three steps whose order matters: build and wire the player if none exists, prepare the media
     * source if a prepare is pending, then apply playWhenReady. With an existing, already prepared
     * player, a call only changes playWhenReady.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (mMediaPlayer == null) {
            mIsPrepared = false;
            MappingTrackSelector trackSelector = SetupUtils.buildTrackSelector();
            mMediaPlayer = new SimpleExoPlayer.Builder(mContext, new DefaultRenderersFactory(mContext)).setTrackSelector(trackSelector).setLoadControl(SetupUtils.createLoadControl()).setBandwidthMeter(SetupUtils.getBandwidthMeter()).build();
            mMediaPlayer.addListener(mPlayerEventListener);
            mMediaPlayer.addAudioListener(mAudioRenderEventListener);
            mMediaPlayer.addMetadataOutput(mInternalMetadataListener);
            // Applies the repeat mode chosen while no player existed.
            mMediaPlayer.setRepeatMode(mRepeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            mPlayerNeedsPrepare = true;
        }

        if (mPlayerNeedsPrepare) {
            MediaSource mediaSource = buildMediaSource(mContentUris);
            // Both reset flags are true, so position and state start over; a saved position comes
            // back only through mTargetPosition on READY.
            mMediaPlayer.prepare(mediaSource, true, true);
            mPlayerNeedsPrepare = false;
        }

        mMediaPlayer.setPlayWhenReady(playWhenReady);
    }

    /**
     * Maps ExoPlayer states to STATE_*; any other value throws AssertionError.
     */
    private static int transformState(int playerState) {
        switch (playerState) {
            case Player.STATE_ENDED:
                return STATE_ENDED;
            case Player.STATE_READY:
                return STATE_READY;
            case Player.STATE_BUFFERING:
                return STATE_BUFFERING;
            case Player.STATE_IDLE:
                return STATE_IDLE;
            default:
                throw new AssertionError("unknown state: " + playerState);
        }
    }

    private void trySeekToTargetPosition() {
        // The pending seek is applied once and then cleared, so later READY transitions, such as
        // after rebuffering, do not jump back to it.
        Long targetPosition = mTargetPosition;
        if (targetPosition != null && mMediaPlayer != null) {
            mMediaPlayer.seekTo(targetPosition);
            mTargetPosition = null;
        }
    }

    @Override
    public boolean canPause() {
        return mMediaPlayer != null; // вообще это не правда всегда, но ok
    }

    @Override
    public boolean canSeekBackward() {
        if (mMediaPlayer == null) {
            return false;
        }

        // Backward seeking needs a known duration and a position past 0.
        return mMediaPlayer.getDuration() != C.TIME_UNSET && mMediaPlayer.getCurrentPosition() > 0;
    }

    @Override
    public boolean canSeekForward() {
        if (mMediaPlayer == null) {
            return false;
        }
        long duration = mMediaPlayer.getDuration();
        return duration != C.TIME_UNSET && mMediaPlayer.getCurrentPosition() < duration;
    }

    @Override
    public int getAudioSessionId() {
        final int id = (mMediaPlayer == null) ? AUDIO_SESSION_ID_UNSET : mMediaPlayer.getAudioSessionId();
        // ExoPlayer's unset value is normalised to AUDIO_SESSION_ID_UNSET, so callers see 0 both
        // with no player and with no session yet.
        return (id == C.AUDIO_SESSION_ID_UNSET) ? AUDIO_SESSION_ID_UNSET : id;
    }

    @Override
    public int getBufferPercentage() {
        return (mMediaPlayer == null) ? 0 : mMediaPlayer.getBufferedPercentage();
    }

    public int getBufferedPosition() {
        // Buffered position in milliseconds, narrowed to int; 0 with no player.
        return (mMediaPlayer == null) ? 0 : (int) mMediaPlayer.getBufferedPosition();
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 when there is no player, when it is not prepared, or when the library reports
        // an unset position.
        long position = (mMediaPlayer != null && mIsPrepared) ? mMediaPlayer.getCurrentPosition() : C.POSITION_UNSET;
        return position == C.POSITION_UNSET ? -1 : (int) position;
    }

    @Override
    public int getDuration() {
        long duration = (mMediaPlayer != null && mIsPrepared) ? mMediaPlayer.getDuration() : C.TIME_UNSET;
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public boolean isPlaying() {
        // Playing means a player exists, play-when-ready is on, the player has reached READY, and
        // it has not reached the end.
        return (mMediaPlayer != null
            && mMediaPlayer.getPlayWhenReady()
            && mIsPrepared
            && mMediaPlayer.getPlaybackState() != Player.STATE_ENDED);
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Полностью уничтожает {@link SimpleExoPlayer}, переходит в идентичное начальному состояние;
     * при следующем воспроизведении исходный поток будет подготовлен заново.
     *
     * @param restorePosition если {@code true} будет предпринята попытка восстановления позиции воспроизведения
     */
    public void releasePlayer(boolean restorePosition) {
        if (mMediaPlayer != null) {
            // The position is read while the player still exists, before it is released and
            // dropped.
            mTargetPosition = restorePosition ? mMediaPlayer.getCurrentPosition() : null;
            mMediaPlayer.removeListener(mPlayerEventListener);
            mMediaPlayer.removeAudioListener(mAudioRenderEventListener);
            mMediaPlayer.removeMetadataOutput(mInternalMetadataListener);
            mMediaPlayer.release();
            mMediaPlayer = null;
            // Makes the next preparePlayer build and prepare a fresh player.
            mPlayerNeedsPrepare = true;
        } else {
            // With no player, restorePosition true keeps any pending seek and false discards it.
            if (!restorePosition) {
                mTargetPosition = null;
            }
        }
    }

    @Override
    public void seekTo(int position) {
        // If the player is missing or not READY, a positive position is stored and applied on the
        // next READY, while 0 or a negative value is dropped. For example, seekTo(30000) while
        // buffering stores 30000L.
        if (mMediaPlayer == null || mMediaPlayer.getPlaybackState() != Player.STATE_READY) {
            if (position > 0) {
                mTargetPosition = (long) position;
            }
        } else {
            // A direct seek cancels any pending one, so the pending one cannot override this
            // position later.
            mTargetPosition = null;
            mMediaPlayer.seekTo(position);
        }
    }

    public void setAudioUri(String mediaId, Uri mediaUri, boolean playWhenReady) {
        // Single-item form: both lists have one element, so the metadata listener uses index 0.
        setAudioUris(Collections.singletonList(mediaId), Collections.singletonList(mediaUri), playWhenReady);
    }

    public void setAudioUris(List<String> mediaIds, List<Uri> mediaUris, boolean playWhenReady) {
        // Rejects empty lists and lists of different sizes, since the metadata listener reads both
        // lists by the same index.
        if (mediaIds.isEmpty() || mediaUris.isEmpty()) {
            throw new IllegalArgumentException("mediaId and mediaUri must contains at least one element");
        } else if (mediaIds.size() != mediaUris.size()) {
            throw new IllegalArgumentException("mediaId and mediaUri must contains same number of elements");
        }

        // Releases without keeping the position, so a pending seek from the previous content is
        // not applied to the new one.
        releasePlayer(false);
        mContentIds.clear();
        mContentIds.addAll(mediaIds);
        mContentUris.clear();
        mContentUris.addAll(mediaUris);

        // The lists are filled before this call, because preparePlayer builds the media source
        // from mContentUris.
        preparePlayer(playWhenReady);
    }

    public void setOnAudioSessionIdChanged(OnAudioSessionIdChangedListener listener) {
        mOnAudioSessionIdChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnMetadataListener(OnMetadataListener listener) {
        mOnMetadataListener = listener;
    }

    public void setRepeatMode(boolean repeat) {
        // Stored first so that a player created later picks it up in preparePlayer.
        mRepeat = repeat;
        if (mMediaPlayer != null) {
            mMediaPlayer.setRepeatMode(repeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
    }

    public void setVolume(float volume) {
        // Without a player the volume is neither applied nor remembered.
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            // An ended player is rewound to 0, so start() plays the content again instead of
            // staying at the end.
            if (mMediaPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mMediaPlayer.seekTo(0);
            }
        }
        // A released player, or one left idle by an error, is built and prepared again here.
        if (!mContentUris.isEmpty()) {
            preparePlayer(true);
        }
    }

    /**
     * state is one of this class's STATE_* constants.
     */
    public interface OnInfoListener {

        void onInfo(ExoAudioPlayer mp, boolean playWhenReady, int state);
    }

    /**
     * Receives the ExoPlaybackException from the player; a following start() prepares the source
     * again.
     */
    public interface OnErrorListener {

        void onError(ExoAudioPlayer mp, Exception error);
    }

    public interface OnAudioSessionIdChangedListener {

        void onAudioSessionIdChanged(ExoAudioPlayer mp, int audioSessionId);
    }

    public interface OnMetadataListener {

        void onMetadata(ExoAudioPlayer mp, MediaMetadataCompat metadata);
    }
}
