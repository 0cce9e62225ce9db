package ru.vellanix.apps.ultima.model.entity.radiotoolkit;

/**
 * A song of the radio playlist: artist and title, compared by value.
 */
@lombok.Value
public class Song {

    /**
     * Equality and hash use both fields, so the same title by another artist is a different Song.
     */
    String artist;
    String title;

}
