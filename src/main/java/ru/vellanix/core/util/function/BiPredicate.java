/*
 * Tests two values together and answers true or false.
 */
package ru.vellanix.core.util.function;

public interface BiPredicate<T, U> {

    boolean test(T t, U u);

}
