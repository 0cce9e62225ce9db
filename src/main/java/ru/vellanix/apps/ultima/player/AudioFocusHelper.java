/*
 * Shares one system audio-focus request among several callers. Callers are tracked in a weak map.
 * Focus is requested from AudioManager only when not already gained. It is abandoned only when the
 * last caller clears, so one caller clearing cannot take focus from another. The system's focus
 * changes are mapped to three states: none, gain and can-duck. Each change is pushed through a
 * relay that callers observe via audioFocusChanges.
 */
package ru.vellanix.apps.ultima.player;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;

import java.util.WeakHashMap;

import ru.vellanix.core.util.Assertions;

public final class AudioFocusHelper {

    public static final int AUDIO_FOCUS_NO_FOCUS = 0;
    public static final int AUDIO_FOCUS_GAIN = 1;
    public static final int AUDIO_FOCUS_CAN_DUCK = 2;

    /**
     * Weak keys let a garbage-collected caller drop out without calling clearAudioFocus. Values
     * are unused markers.
     */
    private final WeakHashMap<Object, Boolean> mCallers = new WeakHashMap<>();
    /**
     * A relay only delivers events emitted after subscription and never errors or completes.
     */
    private final PublishRelay<Integer> mFocusRelay = PublishRelay.create();
    private int mAudioFocus = AUDIO_FOCUS_NO_FOCUS;
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = focusChange -> {
        // Other focus codes leave the stored state unchanged, but the current state is still
        // published.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AUDIO_FOCUS_GAIN;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = AUDIO_FOCUS_NO_FOCUS;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mAudioFocus = AUDIO_FOCUS_CAN_DUCK;
                break;
        }
        onAudioFocusChanged(mAudioFocus);
    };

    private final AudioManager mAudioManager;

    public AudioFocusHelper(@NonNull final AudioManager audioManager) {

        Assertions.throwIfNull(audioManager);
        mAudioManager = audioManager;

    }

    private void onAudioFocusChanged(int newFocus) {

        mFocusRelay.accept(newFocus);
    }

    public Observable<Integer> audioFocusChanges() {
        return mFocusRelay;
    }

    public void clearAudioFocus(@NonNull final Object caller) {

        mCallers.remove(caller);
        // If abandonment is not granted, the state stays as it was.
        if (mAudioFocus != AUDIO_FOCUS_NO_FOCUS && mCallers.isEmpty()) {
            if (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUS_NO_FOCUS;
            }
        }
    }

    public int getAudioFocusState() {

        return mAudioFocus;
    }

    public void requestAudioFocus(@NonNull final Object caller) {

        mCallers.put(caller, true);
        // Already holding gain skips the system call. A denied request leaves the state unchanged.
        if (mAudioFocus != AUDIO_FOCUS_GAIN) {
            if (mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUS_GAIN;
            }
        }
    }
}
