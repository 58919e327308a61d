/*
 * Fetches texts for a session as nested string maps, or throws BackendException.
 */
package com.torlarex.backend.api;

import java.util.Map;

/** The interface texts. */
public interface MessageSource {
    Map<String, Map<String, String>> fetch(MachineSession session) throws BackendException;
}
