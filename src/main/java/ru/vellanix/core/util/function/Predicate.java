/*
 * Tests one value; ArraysCompat.search and Lists.indexOf use it to find matches.
 */
package ru.vellanix.core.util.function;

public interface Predicate<T> {

    boolean test(T t);

}
