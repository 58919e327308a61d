package com.torlarex.backend.api;

import java.util.Map;

/** Settings fetched from the backend. */
public interface SettingsSource {
    /**
     * A flat key-to-value map.
     */
    Map<String, String> fetch(MachineSession session) throws BackendException;
}
