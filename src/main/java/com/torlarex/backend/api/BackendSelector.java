package com.torlarex.backend.api;

/**
 * Picks the backend mix from the machine's configuration.
 */
public interface BackendSelector {

    /**
     * Returns the plan that BackendRegistry.resolve puts into service.
     */
    BackendPlan plan(MachineConfig machine);
}
