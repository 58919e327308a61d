/*
 * Holds the terminal, the exception and the request type in final fields set once; a null
 * exception means success, so listeners test getException() first.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.RequestType;

/**
 * What a listener receives when a request completes: the terminal, the request type, and the
 * TimException when the request failed (null on success).
 */
public class TimEvent {

    private final Terminal terminal;
    private final TimException exception;
    private final RequestType requestType;

    public TimEvent(Terminal terminal, TimException exception, RequestType requestType) {
        this.terminal = terminal;
        this.exception = exception;
        this.requestType = requestType;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public TimException getException() {
        return exception;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    @Override
    public String toString() {
        // Leaves out the terminal and prints only requestType and exception, for example
        // com.velneria.timapi.TimEvent(requestType=X exception=null) on success.
        return this.getClass().getCanonicalName()
               + "(requestType=" + requestType
               + " exception=" + exception
               + ")";
    }
}
