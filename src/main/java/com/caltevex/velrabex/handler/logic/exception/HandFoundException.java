/*
 * A checked exception raised when a hand is detected. Its four constructors simply forward an
 * optional message and cause to Exception.
 */
package com.caltevex.velrabex.handler.logic.exception;

/**
 * 手部探测异常
 */
public class HandFoundException extends Exception {

    public HandFoundException() {
        super();
    }

    public HandFoundException(String message) {
        super(message);
    }

    public HandFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandFoundException(Throwable cause) {
        super(cause);
    }

}
