/*
 * Checked exception, so callers must catch or declare it; it has no own state beyond the message
 * and cause from Exception.
 */
package com.torlarex.domain.fraud;

public class HandFoundException extends Exception {
    public HandFoundException() {
    }

    public HandFoundException(String message) {
        super(message);
    }

    public HandFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandFoundException(Throwable cause) {
        super(cause);
    }
}
