/*
 * Boxes an optional MediaControllerCompat in a non-null object, so that the lack of a controller
 * can be passed as a value. The no-argument constructor builds the empty holder.
 */
package ru.vellanix.apps.ultima.providers.mediacontroller;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.core.util.Assertions;

/**
 * A media controller or none, since Rx streams cannot carry null.
 */
public final class MediaControllerHolder {

    @Nullable
    private final MediaControllerCompat mMediaController;

    /**
     * Holds no controller.
     */
    public MediaControllerHolder() {
        mMediaController = null;
    }

    public MediaControllerHolder(@NonNull final MediaControllerCompat mediaController) {
        Assertions.throwIfNull(mediaController);
        mMediaController = mediaController;
    }

    @Nullable
    public MediaControllerCompat getMediaController() {
        // Null only for the empty holder, since the other constructor rejects null.
        return mMediaController;
    }
}
