/*
 * A task with no argument and no result, run for its effect.
 */
package ru.vellanix.core.util.function;

public interface Action {

    void run();

}
