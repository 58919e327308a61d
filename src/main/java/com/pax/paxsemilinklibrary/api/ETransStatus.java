package com.pax.paxsemilinklibrary.api;

/**
 * Status of the transaction
 */
public enum ETransStatus {
    /**
     * Executing transaction request.
     */
    PROCESSING,
    /**
     * In a free state.
     */
    IDLE,
    /**
     * Not connected
     */
    NOT_CONNECT;
}
