/*
 * A checked exception for when too many objects were put in. Its four constructors simply forward
 * an optional message and cause to Exception.
 */
package com.caltevex.velrabex.handler.logic.exception;

/**
 * 塞入目标过多异常
 */
public class TooManyObjectsException extends Exception {


    public TooManyObjectsException() {
        super();
    }

    public TooManyObjectsException(String message) {
        super(message);
    }

    public TooManyObjectsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TooManyObjectsException(Throwable cause) {
        super(cause);
    }

}
