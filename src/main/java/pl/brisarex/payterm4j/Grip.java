/*
 * Mutable box: get returns the last value set, or null before any set. Neither method is
 * synchronized.
 */
package pl.brisarex.payterm4j;

/**
 * Holder for one value, used as an out-parameter between the scanner, the channel and the handler.
 */
class Grip<T> {

    private T value;

    public T get() { return value; }
    public void set(T value) { this.value = value; }

}
