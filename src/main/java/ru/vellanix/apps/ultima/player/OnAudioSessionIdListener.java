package ru.vellanix.apps.ultima.player;

/**
 * Told the audio session id of the playing player, or 0 when there is none.
 */
public interface OnAudioSessionIdListener {

    /**
     * Treat 0 as "no session", not as a usable id.
     */
    void onAudioSessionId(int audioSessionId);

}
