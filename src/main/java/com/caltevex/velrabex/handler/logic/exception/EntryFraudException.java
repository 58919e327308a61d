/*
 * A checked exception for fraud detected at the entry. Its four constructors simply pass the
 * message and cause through to Exception.
 */
package com.caltevex.velrabex.handler.logic.exception;

/**
 * 入口作弊异常
 */
public class EntryFraudException extends Exception {

    public EntryFraudException() {
        super();
    }

    public EntryFraudException(String message) {
        super(message);
    }

    public EntryFraudException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntryFraudException(Throwable cause) {
        super(cause);
    }

}
