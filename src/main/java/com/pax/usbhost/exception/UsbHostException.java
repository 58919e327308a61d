/*
 * Exception carrying one of five numeric USB host error codes, with its message looked up from a
 * fixed table when it is constructed.
 */
package com.pax.usbhost.exception;

import java.util.HashMap;

public class UsbHostException extends Exception {

    public static final int ERR_CONNECT = 1;
    public static final int ERR_SEND = 2;
    public static final int ERR_RECV = 3;
    public static final int ERR_DISCONNECT = 4;
    public static final int ERR_CANCEL = 5;

    private static final HashMap<Integer, String> MESSAGES;
    static
    {
        MESSAGES = new HashMap<>();
        MESSAGES.put(ERR_CONNECT, "connect error");
        MESSAGES.put(ERR_SEND, "send error");
        MESSAGES.put(ERR_RECV, "recv error");
        MESSAGES.put(ERR_DISCONNECT, "disconnect error");
        MESSAGES.put(ERR_CANCEL, "canceled");
    }

    private final int errCode;

    /**
     * Constructs a UsbHostException with the specified code.
     */
    public UsbHostException(int errCode) {
        // A code outside ERR_CONNECT to ERR_CANCEL has no table entry, so the message is null
        // while getErrCode still returns the code.
        super(MESSAGES.get(errCode));
        this.errCode = errCode;
    }

    /**
     * Retrieves the error code.
     */
    public int getErrCode() {
        return errCode;
    }

}
