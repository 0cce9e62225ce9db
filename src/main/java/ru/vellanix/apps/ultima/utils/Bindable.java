package ru.vellanix.apps.ultima.utils;

/**
 * A view holder that lets go of what it was bound to.
 */
public interface Bindable {

    /**
     * Releases what was bound, so the holder no longer keeps it.
     */
    void unbind();

}
