package ru.vellanix.core.view;

import android.view.View;

/**
 * A part of a screen that lives with its view.
 */
public interface ViewDelegate<V extends View> {

    /**
     * Receives the view once it exists; onDestroyView ends that pairing.
     */
    void onViewCreated(V view);

    void onDestroyView();

}
