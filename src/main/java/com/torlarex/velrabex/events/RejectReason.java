/*
 * Lists why a container is refused. AttemptChanged, ContainerRejected and DisplayStatusChanged
 * carry these values.
 */
package com.torlarex.velrabex.events;

/**
 * Why a container was not accepted.
 */
public enum RejectReason {
    NO_BARCODE,
    UNKNOWN_BARCODE,
    AMBIGUOUS_BARCODE,
    WEIGHT_MISMATCH,
    NOT_A_CONTAINER,
    MATERIAL_MISMATCH,
    SIZE_MISMATCH,
    FRAUD,
    SENSOR_TIMEOUT,
    BIN_FULL,
    NOTHING_ENTERED,
    CAME_TOO_EARLY
}
