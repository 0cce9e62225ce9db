/*
 * Produces a value on demand, with no argument given.
 */
package ru.vellanix.core.util.function;

public interface Supplier<T> {

    T get();

}
