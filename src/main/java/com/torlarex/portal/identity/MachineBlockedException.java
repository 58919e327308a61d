package com.torlarex.portal.identity;

import java.io.IOException;

/**
 * The backend refused the machine. Back off for {@link #retryInMillis()} before trying again.
 */
public final class MachineBlockedException extends IOException {

    private final long retryInMillis;

    /**
     * The back-off delay is stored as given and is not checked against a range.
     */
    public MachineBlockedException(String message, long retryInMillis) {
        super(message);
        this.retryInMillis = retryInMillis;
    }

    /** Milliseconds to wait before trying again. */
    public long retryInMillis() {
        return retryInMillis;
    }
}
