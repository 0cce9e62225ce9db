package ru.vellanix.core.util;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Argument checks shared by the app.
 */
public final class Assertions {

    private Assertions() {
        throw new Impossibru();
    }

    /**
     * Throws {@link NullPointerException} if the array itself or any of its elements is null.
     */
    public static void throwIfNull(Object... args) {
        if (args == null) {
            throw new NullPointerException("arguments are null");
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                // The index counts from 0 in argument order, so throwIfNull(a, null) reports
                // argument 1.
                throw new NullPointerException("argument " + i + " is null");
            }
        }
    }

}
