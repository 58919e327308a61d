/*
 * Takes the token for system-server calls from the session, and fails with a BackendException when
 * there is no session.
 */
package com.torlarex.thirdparty.system;

import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;

/**
 * The token the system server takes in {@code App-Device-Token}: the device token the machine's
 * login gave its session.
 */
final class SystemAuth {

    private SystemAuth() {
    }

    static String token(MachineSession session) throws BackendException {
        if (session == null) {
            throw new BackendException("system server: not logged in");
        }
        // Only a missing session is rejected; the token itself is returned unchecked.
        return session.token;
    }
}
