package ru.vellanix.core.util.rxjava;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Do-nothing callbacks for subscriptions whose results are not needed.
 */
public final class RxObserver {

    /**
     * Throws so that even reflection cannot make an instance of this holder.
     */
    private RxObserver() {
        throw new Impossibru();
    }

    /**
     * Both overloads do nothing, so either fits a callback as a method reference.
     */
    public static void ignore() {
    }

    public static void ignore(Object ignored) {
    }

}
