package ru.vellanix.core.util;

import ru.vellanix.core.util.function.Predicate;
import ru.vellanix.core.util.throwables.Impossibru;

public final class ArraysCompat {

    private ArraysCompat() {
        throw new Impossibru();
    }

    /**
     * The first element that matches, or null when none does or the array is null.
     */
    public static <T> T search(T[] array, Predicate<? super T> predicate) {
        if (array != null) {
            for (T item : array) {
                // Null elements reach the predicate too. Matching one returns null, the same as no
                // match.
                if (predicate.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

}
