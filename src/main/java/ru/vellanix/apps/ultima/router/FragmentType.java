package ru.vellanix.apps.ultima.router;

/**
 * The screens that PlayerActivity can show.
 */
public enum FragmentType {
    /**
     * Intents carry these constants by name, so renaming one breaks intents that were already
     * sent.
     */
    PLAYER,
    FAVOURITES
}
