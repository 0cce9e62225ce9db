package ru.vellanix.apps.ultima.providers.mediacontroller;

import io.reactivex.Observable;

/**
 * The player service's media controller, as it connects and disconnects.
 */
public interface MediaControllerProvider {

    /**
     * Emits a holder with the controller once connected and an empty holder when the connection
     * is lost or fails. Connects on subscription and disconnects on disposal.
     */
    Observable<MediaControllerHolder> mediaController();
}
