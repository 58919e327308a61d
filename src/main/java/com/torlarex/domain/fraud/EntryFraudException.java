/*
 * Checked exception, so callers must catch or declare it; it adds no fields and offers the four
 * standard Exception constructors.
 */
package com.torlarex.domain.fraud;

public class EntryFraudException extends Exception {
    public EntryFraudException() {
    }

    public EntryFraudException(String message) {
        super(message);
    }

    public EntryFraudException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntryFraudException(Throwable cause) {
        super(cause);
    }
}
