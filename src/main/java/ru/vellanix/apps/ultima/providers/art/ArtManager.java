package ru.vellanix.apps.ultima.providers.art;

import android.net.Uri;

import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Finds album art for a song and loads it as bitmaps.
 */
public interface ArtManager {

    /**
     * The art of the song, loaded; empty when none is found.
     */
    Maybe<AlbumArt> getAlbumArt(String artist, String song, String album);

    /**
     * The art at the uri, loaded.
     */
    Single<AlbumArt> getAlbumArt(Uri uri);

    /**
     * Where the art of the song is; empty when none is found.
     */
    Maybe<ArtUri> getAlbumArtUri(String artist, String song, String album);

}
