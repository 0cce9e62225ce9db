package ru.vellanix.core.util.throwables;

/**
 * Thrown where the code must never get: private constructors of static utilities and switch
 * branches for values that do not exist.
 */
public class Impossibru extends RuntimeException {

    public Impossibru() {
        // The message is fixed; no constructor takes a detail or a cause.
        super("This should never happen");
    }

}
