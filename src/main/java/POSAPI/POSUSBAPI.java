/*
 * Finds an attached USB device by id, claims one of its interfaces and moves bytes over its bulk
 * endpoints. OpenDevice fills mConnection, mInterface and the two endpoints, and ReadBuffer and
 * WriteBuffer return 0 while the connection is null. CloseDevice releases the interface, closes
 * the connection and clears all four fields, and a failed connection open calls it too. Received
 * bytes are logged as hex through bytesToHexString.
 */
package POSAPI;

import logging.AppLog;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB transport for a POS printer: the device's printer-class interface (or its first interface
 * with a bulk OUT endpoint), bulk OUT for commands and bulk IN for the printer's answers.
 */
public class POSUSBAPI extends POSInterfaceAPI {
    private static final String LOG_TAG = "POSUSBAPI";

    /**
     * Null when the context has no USB service; OpenDevice then fails at once.
     */
    private final UsbManager mUsbManager;
    /**
     * Non-null only between a successful open and CloseDevice.
     */
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    /**
     * Stays null when the chosen interface has no bulk IN endpoint; reads then return 0.
     */
    private UsbEndpoint mEndpointIn;

    public POSUSBAPI(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Hex text of the first len bytes, two uppercase digits each, e.g. {0x1B, 0x40} -> "1B40".
     */
    public static String bytesToHexString(byte[] src, int len) {
        if (src == null || len <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(len * 2);
        // Stops at src.length when len is larger.
        for (int i = 0; i < Math.min(len, src.length); i++) {
            // The & 0xff makes negative bytes print as two digits, e.g. -1 gives FF.
            builder.append(String.format("%02X", src[i] & 0xff));
        }
        return builder.toString();
    }

    /** Opens the attached device with this id (UsbDevice.getDeviceId()). */
    public int OpenDevice(int deviceId) {
        AppLog.general.debug(LOG_TAG, "OpenDevice into! deviceId:" + deviceId);
        if (mUsbManager == null) {
            return ERR_PROCESSING;
        }
        // Only the first device with a matching id is opened.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getDeviceId() == deviceId) {
                return OpenDevice(device);
            }
        }
        AppLog.general.error(LOG_TAG, "no USB device with id " + deviceId);
        return ERR_PROCESSING;
    }

    private int OpenDevice(UsbDevice device) {
        // Permission must already be granted; this call does not request it.
        if (!mUsbManager.hasPermission(device)) {
            AppLog.general.error(LOG_TAG, "no permission for " + device.getDeviceName());
            return ERR_PROCESSING;
        }
        // Every interface is checked. The first one with a bulk OUT endpoint is taken, and any
        // later printer-class interface with bulk OUT replaces it.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                // Interrupt, control and isochronous endpoints are skipped.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // When several bulk endpoints share a direction, the last one wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
            if (out != null && (mEndpointOut == null
                    || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)) {
                mInterface = usbInterface;
                mEndpointOut = out;
                mEndpointIn = in;
            }
        }
        if (mEndpointOut == null) {
            AppLog.general.error(LOG_TAG, "no bulk OUT endpoint on " + device.getDeviceName());
            return ERR_PROCESSING;
        }
        mConnection = mUsbManager.openDevice(device);
        // true asks Android to detach any kernel driver holding the interface.
        if (mConnection == null || !mConnection.claimInterface(mInterface, true)) {
            AppLog.general.error(LOG_TAG, "cannot open " + device.getDeviceName());
            // Releases whatever was opened and clears the fields.
            CloseDevice();
            return ERR_PROCESSING;
        }
        AppLog.general.debug(LOG_TAG, "OpenDevice out!");
        return POS_SUCCESS;
    }

    @Override
    public int CloseDevice() {
        // With nothing open this only clears the fields; it always reports POS_SUCCESS.
        if (mConnection != null) {
            if (mInterface != null) {
                mConnection.releaseInterface(mInterface);
            }
            mConnection.close();
        }
        mConnection = null;
        mInterface = null;
        mEndpointOut = null;
        mEndpointIn = null;
        return POS_SUCCESS;
    }

    @Override
    public int ReadBuffer(byte[] readbuf, int offsetsize, int readbytesmax, int readtimeout) {
        if (mConnection == null || mEndpointIn == null || readbuf == null || readbytesmax < 1) {
            return 0;
        }
        // The length is capped by the space left in readbuf after offsetsize.
        int len = mConnection.bulkTransfer(mEndpointIn, readbuf, offsetsize,
                Math.min(readbytesmax, readbuf.length - offsetsize), readtimeout);
        AppLog.data.info(LOG_TAG, "read:" + bytesToHexString(readbuf, Math.max(len, 0)));
        // bulkTransfer returns a negative value on error or timeout; that becomes 0 here.
        return Math.max(len, 0);
    }

    @Override
    public int WriteBuffer(byte[] writebuf, int offsetsize, int writebytesnum, int write_timeout) {
        if (mConnection == null || writebuf == null || writebytesnum <= 0 || offsetsize < 0
                || offsetsize + writebytesnum > writebuf.length) {
            return 0;
        }
        int written = 0;
        // Sends in chunks of at most 64 packets each, e.g. 4096 bytes for a 64-byte endpoint,
        // until all bytes are out.
        while (written < writebytesnum) {
            int n = mConnection.bulkTransfer(mEndpointOut, writebuf, offsetsize + written,
                    Math.min(writebytesnum - written, mEndpointOut.getMaxPacketSize() * 64), write_timeout);
            // A failed or empty transfer ends the loop, and the caller gets fewer bytes than it
            // asked for.
            if (n <= 0) {
                break;
            }
            written += n;
        }
        return written;
    }
}
