package com.torlarex.domain;

/**
 * Marker for the domain layer.
 */
@SuppressWarnings("unused")
public final class Domain {
    /**
     * Private constructor so the marker is never instantiated.
     */
    private Domain() { }
}
