package ru.vellanix.apps.ultima.utils;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Small helpers shared by the app.
 */
public final class Utils {

    private Utils() {
        throw new Impossibru();
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a value.
     */
    public static boolean equalsObjects(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True when the value has any bit of the flag set.
     */
    public static boolean hasFlag(long value, long flag) {
        return (value & flag) != 0;
    }

    /**
     * A log and preference-key tag for the class; the same class always gives the same tag.
     */
    public static String tag(Class<?> clazz) {
        // Classes with the same simple name in different packages share a tag.
        return clazz.getSimpleName();
    }

    @SafeVarargs
    public static <T> T[] toArray(T... items) {
        // Returns the varargs array itself, not a copy, so an array passed in directly is the same
        // object that comes back.
        return items;
    }

}
