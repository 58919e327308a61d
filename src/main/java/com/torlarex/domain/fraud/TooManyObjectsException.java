/*
 * Checked exception with no added state; its four constructors pass an optional message and cause
 * straight to Exception, and callers must catch or declare it.
 */
package com.torlarex.domain.fraud;

public class TooManyObjectsException extends Exception {
    public TooManyObjectsException() {
    }

    public TooManyObjectsException(String message) {
        super(message);
    }

    public TooManyObjectsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TooManyObjectsException(Throwable cause) {
        super(cause);
    }
}
