/*
 * Wraps a USB device connection and two endpoints in a channel with an open flag, for bulk
 * transfers. open stores the connection and endpoints and sets the flag, which transferBulk and
 * flushZeroLengthPacket check before they touch the connection. close only clears the flag.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * BULK TRANSFER TYPE USB CHANNEL
 */
/* package */class UsbBulkChannel {

    /** debug label */
    private static final String TAG = "UsbHost";
    /** connection */
    private UsbDeviceConnection connection;
    /** first end point */
    protected UsbEndpoint firstEndpoint;
    /** second end point */
    protected UsbEndpoint secondEndpoint;
    /** the switch of connection */
    private boolean open;

    public UsbBulkChannel() {
    }

    /**
     * Until this runs the flag is false, so transferBulk returns -101 and flushZeroLengthPacket
     * does nothing.
     */
    public void open(UsbDeviceConnection connection, UsbEndpoint firstEndpoint,
            UsbEndpoint secondEndpoint) {
        this.connection = connection;
        this.firstEndpoint = firstEndpoint;
        this.secondEndpoint = secondEndpoint;
        open = true;
    }

    /**
     * The connection itself is not closed here, and a transfer already inside bulkTransfer
     * finishes that call before its loop sees the flag.
     */
    public void close() {
        open = false;
    }

    /**
     * @return true if channel is open
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * @param endpoint - sending to first or second ep
     * @param buffer send buffer
     * @param start data start position
     * @param length data length
     * @param timeoutMillis timeout (0 for no timeout in milliseconds)
     * @return 已传输长度；通道关闭时返回-101，传输出错时返回-100
     */
    public synchronized int transferBulk(UsbEndpoint endpoint, byte[] buffer,
            int start, int length, int timeoutMillis) {
        int size;
        int rc = 0;
        int toSendRecv = 0;
        int hasSendRecv = 0;
        // Each pass requests the remaining bytes at offset start + hasSendRecv. With length 1000,
        // passes of 512 and 488 end after two passes, while a pass of 300 when 1000 remain is
        // short and stops the loop.
        while (hasSendRecv < length) {
            if (open != true) {
                return -101;
            }
            toSendRecv = length - hasSendRecv;
            rc = connection.bulkTransfer(endpoint, buffer, start + hasSendRecv, toSendRecv,
                    timeoutMillis);
            if (rc > 0) {
                hasSendRecv += rc;
                UsbHostLog.logDebug(TAG, "bulkTransfer ret2:" + rc + " hasSendRecv:"
                    + hasSendRecv + " toSendRecv:" + toSendRecv + " len:" + length);
                if (rc < toSendRecv) {
                    UsbHostLog.logDebug(TAG,"bulkTransfer, hasSendRecv " + hasSendRecv
                            + " < toSendRecv " + toSendRecv + ", break");
                    break;
                }
                else if (rc > toSendRecv) {
                    UsbHostLog.logError(TAG, "bulkTransfer ret3:" + rc + " hasSendRecv:"
                            + hasSendRecv + " toSendRecv:" + toSendRecv + " len:" + length);
                }
            } else {
                // A zero or negative result stops the loop. Only a negative one turns the result
                // into -100, which discards the count already moved; zero returns that count.
                UsbHostLog.logError(TAG, "bulkTransfer ret1:" + rc + " hasSendRecv:"
                    + hasSendRecv + " toSendRecv:" + toSendRecv + " len:" + length);
                break;
            }
        }
        if (rc < 0) {
            size = -100;
        } else {
            size = hasSendRecv;
        }
        return size;
    }

    public void flushZeroLengthPacket() {
        if (open != true) {
            return;
        }
        UsbHostLog.logWarn(TAG, "@@@processZeroLenPack-need recv the zero-length packet");
        // The empty array and 5 ms timeout consume one pending zero-length packet on the second
        // endpoint, and the result is only logged.
        final byte[] bufZero = new byte[0];
        int size = connection.bulkTransfer(secondEndpoint, bufZero, 0, 5);
        UsbHostLog.logWarn(TAG, "@@@processZeroLenPack-ret=" + size);
    }

}
