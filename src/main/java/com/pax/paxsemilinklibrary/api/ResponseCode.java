package com.pax.paxsemilinklibrary.api;

/**
 * Result codes returned by the API. 0 is success, small negatives are general errors, 1000-based
 * values are connection errors, and -100 to -110 are protocol errors.
 */
public class ResponseCode {

    /*****************
     * general code
    *****************/
    public static final int                 SM_RET_OK           = 0;                                // OK
    public static final int                 ERR_GENERAL         = -1;                               // general error
    public static final int                 ERR_ARG             = -2;                               // argument error



    /**
     * Communication codes are offsets from this base, for example 1000 + 3 = 1003 for a connect
     * error.
     */
    private static final int SM_COMM_RET_BASE = 1000;
    /*************************
     * communication result
     *************************/
    public static final int SM_COMM_RET_INVALID_PARAM               = SM_COMM_RET_BASE + 1;     //argument error

    /**
     * The offsets are not in declaration order: 1003, 1006, 1005, 1008, 1009. Keep each value
     * unique when adding a code.
     */
    public static final int SM_COMM_RET_CONNECT_ERR                 = SM_COMM_RET_BASE + 3;     // fail to connect to device
    public static final int SM_COMM_RET_DISCONNECT_ERR              = SM_COMM_RET_BASE + 6;     // fail to disconnect from device
    public static final int SM_COMM_RET_NOT_CONNECT                 = SM_COMM_RET_BASE + 5;     // need to connect to device first
    public static final int SM_COMM_RET_ERROR                       = SM_COMM_RET_BASE + 8;     // general error
    public static final int SM_COMM_RET_DEVICE_NOT_AVAILABLE        = SM_COMM_RET_BASE + 9;     // device is not available for communication

    /**
     * Returned by doTransaction when a transaction is already running, as well as by cancelTrans
     * when nothing is running.
     */
    public static final int SM_COMM_RET_NOT_IN_PROCESSING           = SM_COMM_RET_BASE + 10;    //there is no current command to cancel
    public static final int SM_COMM_RET_CANCEL_TOO_OFTEN            = SM_COMM_RET_BASE + 11;    //cancel so often

    /*************************
     * semi protocol result
     *************************/
    public static final int                 ERR_PROTO_CONN          = -100;                     // pos hasn't been connected
    public static final int                 ERR_PROTO_SEND          = -101;                     // send fail
    public static final int                 ERR_PROTO_RECV          = -102;                     // receive fail
    public static final int                 ERR_PROTO_PACKAGE_TOO_LONG = -103;                  // the package is longer than expected
    public static final int                 ERR_PROTO_NO_ENOUGH_DATA = -104;                    // the buffer contains no enough data
    public static final int                 ERR_PROTO_CHECKSUM      = -105;                     // check sum error
    public static final int                 ERR_PROTO_DATA_FORMAT   = -106;                     // package data format error
    public static final int                 ERR_PROTO_NAKED         = -107;                     // nake response receive
    public static final int                 ERR_PROTO_SYNC          = -108;                     // sync in process
    public static final int                 ERR_PROTO_NOT_CONFIRM   = -109;                     // not confirm
    public static final int                 ERR_PROTO_CANCEL        = -110;                     // user is canceling
}
