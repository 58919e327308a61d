package com.torlarex.velrabex.events;

/** Material of a container. */
public enum Material {
    PLASTIC,
    ALUMINIUM,
    /** The material could not be classified. */
    UNKNOWN
}
