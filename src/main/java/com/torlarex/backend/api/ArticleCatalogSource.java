package com.torlarex.backend.api;

/**
 * Synchronizes the article list with the backend.
 */
public interface ArticleCatalogSource {

    /** The summary of the result ends up on the operator screen. */
    ArticleSyncResult sync(MachineSession session) throws BackendException;
}
