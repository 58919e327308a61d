package com.torlarex.backend.api;

/** The session is no longer valid. */
public class SessionExpiredException extends BackendException {

    /**
     * A subtype, so catching BackendException also catches this one.
     */
    public SessionExpiredException(String message) {
        super(message);
    }

    public SessionExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
