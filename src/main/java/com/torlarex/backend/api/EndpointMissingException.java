package com.torlarex.backend.api;

/**
 * A backend was chosen, but an endpoint it needs is missing.
 */
public class EndpointMissingException extends BackendException {

    /**
     * A subclass of BackendException, so existing catches still handle it. Callers can catch it
     * separately to tell a missing endpoint from other failures.
     */
    public EndpointMissingException(String message) {
        super(message);
    }

    public EndpointMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
