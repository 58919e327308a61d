/*
 * A callback that receives one value, used for each tick of a timer.
 */
package caltevex.velrabex.base.utils;

/**
 * Takes one value ({@link HandlerTaskTimer}'s tick).
 */
public interface Consumer<T> {
    void accept(T t);
}
