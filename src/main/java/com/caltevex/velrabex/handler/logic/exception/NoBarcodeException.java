/*
 * A checked exception for when no barcode is found. Its four constructors simply forward an
 * optional message and cause to Exception.
 */
package com.caltevex.velrabex.handler.logic.exception;

/**
 * 没有条码异常
 */
public class NoBarcodeException extends Exception {

    public NoBarcodeException() {
        super();
    }

    public NoBarcodeException(String message) {
        super(message);
    }

    public NoBarcodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoBarcodeException(Throwable cause) {
        super(cause);
    }

}
