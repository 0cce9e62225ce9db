/*
 * Bounded least-recently-used map from a track's artist, song and album to a resolved ArtUri. Both
 * methods are synchronized on the instance, so reads and writes do not interleave.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.text.TextUtils;

import androidx.collection.LruCache;

import static ru.vellanix.core.util.Assertions.throwIfNull;

final class ArtUriCache {

    private static final String KEY_DIVIDER = "/|\\";
    private final LruCache<String, ArtUri> mCache;

    public ArtUriCache(int size) {
        mCache = new LruCache<>(size);
    }

    public synchronized ArtUri getAlbumArtUri(String artist, String song, String album) {
        String key = makeKey(artist, song, album);
        return mCache.get(key);
    }

    public synchronized void putAlbumArtUri(String artist, String song, String album, ArtUri uri) {
        throwIfNull(uri);
        String key = makeKey(artist, song, album);
        mCache.put(key, uri);
    }

    /**
     * Null and empty parts become the same blank, so artist "A", song null and album "B" give the
     * key a:A/|\t:/|\al:B.
     */
    private static final String makeKey(String artist, String song, String album) {
        return "a:" + (TextUtils.isEmpty(artist) ? "" : artist) + KEY_DIVIDER
                + "t:" + (TextUtils.isEmpty(song) ? "" : song) + KEY_DIVIDER
                + "al:" + (TextUtils.isEmpty(album) ? "" : album);
    }
}
