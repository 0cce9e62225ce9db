package ru.vellanix.apps.ultima.providers.itunes;

import io.reactivex.Single;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;

/**
 * Searches iTunes for a song, or for an album when one is given.
 */
public interface ItunesProvider {

    /**
     * Pass a null album to search for the song itself.
     */
    Single<ITunesItem[]> search(String artist, String songTitle, String album);

}
