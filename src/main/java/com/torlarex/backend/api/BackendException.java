/*
 * Checked error for backend calls; the second constructor keeps the underlying cause.
 */
package com.torlarex.backend.api;

public class BackendException extends Exception {

    public BackendException(String message) {
        super(message);
    }

    public BackendException(String message, Throwable cause) {
        super(message, cause);
    }
}
