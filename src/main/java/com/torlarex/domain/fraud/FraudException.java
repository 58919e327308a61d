/*
 * Checked exception with no extra fields, offering the four standard Exception constructors;
 * callers must catch or declare it.
 */
package com.torlarex.domain.fraud;

public class FraudException extends Exception {
    public FraudException() {
    }

    public FraudException(String message) {
        super(message);
    }

    public FraudException(String message, Throwable cause) {
        super(message, cause);
    }

    public FraudException(Throwable cause) {
        super(cause);
    }
}
