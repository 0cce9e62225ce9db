package ru.vellanix.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.vellanix.core.util.function.Predicate;
import ru.vellanix.core.util.throwables.Impossibru;

public final class Lists {

    private Lists() {
        throw new Impossibru();
    }

    /**
     * A new modifiable list holding the items, so the caller's array is never changed through it.
     */
    @SafeVarargs
    public static <T> List<T> from(T... items) {
        // Copied into an ArrayList, unlike Arrays.asList, so adding and removing items work.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Index of the first item that matches, or -1 when none does or the list is null.
     */
    public static <T> int indexOf(List<T> list, Predicate<? super T> predicate) {
        // The predicate is never called for a null or empty list.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (predicate.test(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

}
