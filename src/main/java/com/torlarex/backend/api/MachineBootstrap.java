package com.torlarex.backend.api;

/**
 * Turns a machine identity into the session and configuration the core runs on.
 */
public interface MachineBootstrap {

    /** Authenticates this machine against its backend. */
    MachineSession login(MachineIdentity identity) throws BackendException;

    /** Fetches the machine configuration. */
    MachineConfig fetchConfig(MachineSession session) throws BackendException;
}
