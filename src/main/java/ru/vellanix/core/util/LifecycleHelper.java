package ru.vellanix.core.util;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import ru.vellanix.core.util.throwables.Impossibru;

public final class LifecycleHelper {

    private LifecycleHelper() {
        throw new Impossibru();
    }

    /**
     * Registers the observers in the given order, which is also the order they get each event in.
     */
    public static void addObservers(LifecycleOwner owner, LifecycleObserver... observers) {
        Assertions.throwIfNull(owner, observers);
        for (LifecycleObserver observer : observers) {
            // An observer added after the owner has moved on is first sent the events it missed.
            owner.getLifecycle().addObserver(observer);
        }
    }

}
