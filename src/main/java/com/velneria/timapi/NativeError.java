/*
 * An immutable error record as the terminal or host reported it: message, source and numeric code,
 * stored as given.
 */
package com.velneria.timapi;

/** The error as the terminal or host reported it. */
public class NativeError {

    private final String errorMessage;
    private final String errorSource;
    private final int errorCode;

    public NativeError(String errorMessage, String errorSource, int errorCode) {
        this.errorMessage = errorMessage;
        this.errorSource = errorSource;
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorSource() {
        return errorSource;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
