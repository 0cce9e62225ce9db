package ru.vellanix.apps.ultima.player.exoplayer;

import com.google.android.exoplayer2.audio.AudioListener;

/**
 * Audio listener that reports only audio session id changes, through onAudioSessionId.
 */
abstract class DefaultAudioRenderEventListener implements AudioListener {

    /**
     * Empty by default. Override this method, since onAudioSessionIdChanged is final.
     */
    public void onAudioSessionId(int audioSessionId) {
    }

    @Override
    public final void onAudioSessionIdChanged(int audioSessionId) {
        onAudioSessionId(audioSessionId);
    }

}
