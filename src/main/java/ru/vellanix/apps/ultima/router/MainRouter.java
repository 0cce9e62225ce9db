package ru.vellanix.apps.ultima.router;

import androidx.annotation.Nullable;

/**
 * Navigation from the screens: dialogs, other screens and other apps.
 */
public interface MainRouter {

    /**
     * Offers what can be done with a song: open its store page (only with a url) and share it.
     */
    void openActionsWithSong(String artist, String title, @Nullable String url);

    /**
     * Opens the favourites screen over the current one.
     */
    void openFavourites();

    /**
     * Lets the user pick an app to send the text with.
     */
    void openShare(String text);
}
