package ru.vellanix.apps.ultima.providers.art;

import io.reactivex.Maybe;

/**
 * A source of album art; empty when it has none for the song.
 */
public interface ArtProvider {

    /**
     * Returns only where the art is. ArtManager is the part that loads it.
     */
    Maybe<ArtUri> getAlbumArt(String artist, String song, String album);

}
