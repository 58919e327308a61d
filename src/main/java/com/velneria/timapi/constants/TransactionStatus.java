package com.velneria.timapi.constants;

/**
 * transaction status
 *
 * Enumeration on transaction definition
 */
public enum TransactionStatus
{
    /**
     * BUSY: a request which initiates a transaction is already being processed, a transaction is ongoing or a PPM has been started, or in PINTERMINAL state EMERGENCY_RELEASE is pending
     */
    BUSY,
    /**
     * States of the ongoing transaction; every state except IDLE means a transaction is in
     * progress.
     */
    IDLE,
    WAIT_FOR_CARD,
    READING_CARD,
    APPLICATION_SELECTION,
    WAIT_FOR_PROCEED,
    DCC_SELECTION,
    ENTER_TIP,
    PIN_ENTRY,
    SIGNATURE_CAPTURE,
    PROCESSING,
    WAIT_FOR_COMMIT,
    ACCOUNT_SELECTION
}
