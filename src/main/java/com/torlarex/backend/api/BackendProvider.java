package com.torlarex.backend.api;

/**
 * A backend the registry can put into service.
 */
public interface BackendProvider {

    /**
     * Must match the keys named in a BackendPlan. Registering a second provider with the same key
     * replaces the first.
     */
    String key();

    /**
     * @throws BackendException if this backend cannot be built from the given configuration
     */
    Backend create(MachineSession session, MachineConfig machine) throws BackendException;
}
