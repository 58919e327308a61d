/*
 * Checked exception carrying only an optional message and cause through the four standard
 * Exception constructors; callers must catch or declare it.
 */
package com.torlarex.domain.fraud;

public class NoBarcodeException extends Exception {
    public NoBarcodeException() {
    }

    public NoBarcodeException(String message) {
        super(message);
    }

    public NoBarcodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoBarcodeException(Throwable cause) {
        super(cause);
    }
}
