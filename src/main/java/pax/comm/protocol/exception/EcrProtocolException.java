/*
 * Checked exception that carries an integer error code instead of a message. The codes are the
 * constants below: -1 and -2 for general and argument errors, and -100 to -110 for protocol
 * failures such as connect, send, receive, length, checksum, format, NAK, sync, confirm and
 * cancel.
 */
package pax.comm.protocol.exception;

public class EcrProtocolException extends Exception{
    private static final long serialVersionUID = 1046731546738105203L;
    private int exceptionCode;
    public static final int ERR_GENERAL = -1;
    public static final int ERR_ARG = -2;
    public static final int ERR_PROTO_CONN = -100;
    public static final int ERR_PROTO_SEND = -101;
    public static final int ERR_PROTO_RECV = -102;
    public static final int ERR_PROTO_PACKAGE_TOO_LONG = -103;
    public static final int ERR_PROTO_NO_ENOUGH_DATA = -104;
    public static final int ERR_PROTO_CHECKSUM = -105;
    public static final int ERR_PROTO_DATA_FORMAT = -106;
    public static final int ERR_PROTO_NAKED = -107;
    public static final int ERR_PROTO_SYNC = -108;
    public static final int ERR_PROTO_NOT_CONFIRM = -109;
    public static final int ERR_PROTO_CANCEL = -110;

    /**
     * Calls super() with no message, so getMessage() is null and the code is the only detail a
     * catcher can read. The code is set only here and has no setter.
     */
    public EcrProtocolException(int code){
        super();
        exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
