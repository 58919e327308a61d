/*
 * A general checked exception for fraud. Its four constructors simply forward an optional message
 * and cause to Exception.
 */
package com.caltevex.velrabex.handler.logic.exception;

/**
 * 作弊异常
 */
public class FraudException extends Exception {


    public FraudException() {
        super();
    }

    public FraudException(String message) {
        super(message);
    }

    public FraudException(String message, Throwable cause) {
        super(message, cause);
    }

    public FraudException(Throwable cause) {
        super(cause);
    }

}
