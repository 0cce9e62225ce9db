package ru.vellanix.apps.ultima.providers.sharedtext;

import ru.vellanix.apps.ultima.model.entity.Track;

/**
 * The text shared for a track.
 */
public interface SharedTextProvider {

    /**
     * Returns the text to share for the given track.
     */
    String getText(Track track);

}
