/*
 * A callback with no arguments and no result, run when a countdown ends.
 */
package caltevex.velrabex.base.utils;

/**
 * An action without arguments ({@link HandlerTaskTimer}'s end of a countdown).
 */
public interface Action {
    void run();
}
