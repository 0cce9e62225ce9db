package ru.vellanix.apps.ultima.providers.art;

import android.net.Uri;

/**
 * Where a piece of art can be loaded from, at a requested size.
 */
public interface ArtUri {

    /**
     * The uri of the art for the requested size in pixels.
     */
    Uri getUri(int size);

}
