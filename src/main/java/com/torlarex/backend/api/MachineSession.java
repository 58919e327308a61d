package com.torlarex.backend.api;

/**
 * Everything a backend needs from the session to make its calls.
 */
public final class MachineSession {

    /** The backend that issued the session. */
    public final String loginUrl;
    /** The session token; never {@code null} or empty. */
    public final String token;
    public final String serialNumber;
    public final String deviceId;

    /** What the machine said about itself when it signed in. */
    public final MachineIdentity identity;

    /**
     * Only the token is checked; the other values may be null.
     */
    public MachineSession(String loginUrl, String token, String serialNumber, String deviceId,
            MachineIdentity identity) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("a session needs a token");
        }
        this.loginUrl = loginUrl;
        this.token = token;
        this.serialNumber = serialNumber;
        this.deviceId = deviceId;
        this.identity = identity;
    }

    @Override
    public String toString() {
        // The token is kept out of the text, so logging a session does not print it.
        return "MachineSession[" + serialNumber + " at " + loginUrl + "]";
    }
}
