package com.pax.gl.commhelper.exception;

/**
 * Stand-in for PAX GL's comm exception (PAX comm SDK, not served).
 */
public class CommException extends Exception {

    public static final int ERR_CONNECT = 1;
    public static final int ERR_SEND = 2;
    public static final int ERR_RECV = 3;
    public static final int ERR_DISCONNECT = 4;

    private final int errCode;
    private final String errMsg;

    public CommException(int errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
