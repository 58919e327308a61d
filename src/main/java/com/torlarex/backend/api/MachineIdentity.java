/*
 * Holds three strings a machine reports, each set once by the constructor, which checks none of
 * them, so any may be null.
 */
package com.torlarex.backend.api;

/** What a machine says about itself. */
public final class MachineIdentity {

    public final String boardId;
    public final String appVersion;
    public final String firmwareVersion;

    public MachineIdentity(String boardId, String appVersion, String firmwareVersion) {
        this.boardId = boardId;
        this.appVersion = appVersion;
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public String toString() {
        // Null fields print as the word null.
        return "MachineIdentity[" + boardId + ", app " + appVersion + ", fw " + firmwareVersion + "]";
    }
}
