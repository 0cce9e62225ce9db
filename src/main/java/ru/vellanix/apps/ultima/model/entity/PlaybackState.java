package ru.vellanix.apps.ultima.model.entity;

/**
 * Playback state as the screens show it.
 */
public enum PlaybackState {
    PLAYING,
    NOT_PLAYING,
    /**
     * Lets a screen show a failed stream differently from a stopped one.
     */
    ERROR
}
