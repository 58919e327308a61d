/*
 * Bridges a USB serial companion device to the communication manager. run waits until PclUtilities
 * reports an activated companion and finds it among the plugged USB companions. connect then opens
 * the device and the shared serial port. From then on, bytes read from the port are queued on
 * IpTxQueue, while write sends outgoing data on the same port. The port is static and guarded by
 * separate read and write locks, so a read and a write can overlap, but opening and closing take
 * both locks, read lock first. closeUsbSerialPort and cancel end the read loop, after which run
 * disconnects and waits again.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * This thread runs during a connection on an usb device.
 * It handles the communication on the usb.
 */
class UsbThread extends ComDriverThread {

    private static final String TAG = "PCLSERVICELIB_2.24.03";

    // The serial port and its locks are shared between all instances.

    private static UsbSerialPort mUsbSerialPort = null;

    /**
     * Taken alone by write and the read lock alone by the read loop; code that replaces or closes
     * the port takes the read lock and then this one, keeping a single order between the two
     * locks.
     */
    private static final Object mUsbSerialPortWriteLock = new Object();

    private static final Object mUsbSerialPortReadLock = new Object();

    /**
     * Set true only once the serial port has opened; closeUsbSerialPort clears it, which stops the
     * read loop in run.
     */
    private boolean mUsbConnected;

    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbManager mUsbManager;

    /**
     * Creates the {@link UsbThread}.
     * @param manager The {@link ComManager} that instantiates this object.
     */
    public UsbThread(ComManager manager) {
        super(manager);
        mUsbManager = (UsbManager)manager.mContext.getSystemService(Context.USB_SERVICE);
        // A port left open by an earlier instance is closed here, so the new thread starts with no
        // port.
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.close();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            mUsbSerialPort = null;
        }
    }

    @Override
    public void close() {
        closeUsbSerialPort();
    }

    /**
     * Establishes connection to a USB device.
     * If the USB device is ready for communication, the synchronous communication is opened.
     * Several checks are performed before starting communication, such as whether it is a valid
     * USB device or not and whether the user has granted communication permissions to the device or not.
     * @return {@code true} if the connection on the USB device was successfully established,
     *         {@code false} otherwise.
     */
    private boolean connect() {
        boolean result = false;
        UsbDevice device = null;
        mUsbConnected = false;
        if (mUsbCompanion != null)
            device = mUsbCompanion.getUsbDevice();
        if (device != null) {
            PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());
            // Without granted USB permission the device is never opened and connect returns false.
            if (mUsbManager.hasPermission(device)) {
                mUsbDeviceConnection = mUsbCompanion.openDevice();
                if (mUsbDeviceConnection != null) {
                    // Holding both locks keeps any read or write from touching the port while it
                    // is being replaced.
                    synchronized (mUsbSerialPortReadLock) {
                        synchronized (mUsbSerialPortWriteLock) {
                            mUsbSerialPort = mUsbCompanion.getUsbSerialPort();
                            if (mUsbSerialPort != null) {
                                try {
                                    mUsbSerialPort.open(mUsbDeviceConnection);
                                } catch (IOException e) {
                                    // If opening fails the device is closed again and false is
                                    // returned, with mUsbConnected left false.
                                    if (mUsbCompanion != null)
                                        mUsbCompanion.closeDevice();
                                    return false;
                                }
                                mUsbConnected = true;
                                result = true;
                            } else {
                                PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                                if (mUsbCompanion != null)
                                    mUsbCompanion.closeDevice();
                            }
                        }
                    }
                } else {
                    PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                }
            } else {
                PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
            }
        } else {
            PclLog.e(TAG, "UsbThread: connect device is null!");
        }
        return result;
    }

    boolean findCompanion() throws InterruptedException {
        // Picks the first companion in the set that reports itself activated; the result stays
        // false when none is, or when mPclUtil is null, so run keeps polling once a second.
        boolean found = false;
        if (comManager.mPclUtil != null) {
            Set<PclUtilities.UsbCompanion> usbCompanions = comManager.mPclUtil.getUsbCompanions();
            checkIdle(new InterruptedException());
            if (usbCompanions != null) {
                for (PclUtilities.UsbCompanion entry : usbCompanions) {
                    if (entry.isActivated()) {
                        mUsbCompanion = entry;
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    @Override
    public void run() {
        PclLog.d(TAG, "UsbThread: Started");
        String usbName = "";
        try {
            while (true) {
                if (checkIdle(new InterruptedException()))
                    break;

                // Polls once a second until an activated companion name is reported or the thread
                // becomes idle.
                while (comManager.mPclUtil != null) {
                    usbName = comManager.mPclUtil.getActivatedCompanion();
                    if ((usbName != null) || (checkIdle(new InterruptedException())))
                        break;
                    sleep(1000);
                }

                PclLog.i(TAG, "UsbThread: Activated companion = " + usbName);

                while (!findCompanion() && !checkIdle(new InterruptedException())) {
                    sleep(1000);
                }
                PclLog.i(TAG, "UsbThread: Activated companion is plugged!");
                if (connect() || (checkIdle(new InterruptedException()))) {
                    manageConnectedSocket();
                    // Each read waits up to 100 ms for at most 8192 bytes; a return of 0 means
                    // nothing arrived in that time, and the loop simply polls again.
                    byte[] inBuffer = new byte[8192];
                    while (!checkInterruption(new InterruptedException()) && mUsbConnected) {
                        Arrays.fill(inBuffer, (byte)0);
                        int len = -1;
                        synchronized (mUsbSerialPortReadLock) {
                            if (mUsbSerialPort != null) {
                                try {
                                    len = mUsbSerialPort.read(inBuffer, 100);
                                } catch (IOException e) {
                                    PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                                }
                            }
                        }
                        // If error occurred, "len" will be -1
                        if ((len == -1) || checkInterruption(new InterruptedException())) {
                            closeUsbSerialPort();
                            manageDisconnectedSocket();
                            continue;
                        }
                        // If no data read, skip handling.
                        if (len <= 0)
                            continue;

                        // Only the bytes actually read are copied, so each queued buffer has the
                        // exact received length.
                        byte[] data = Arrays.copyOf(inBuffer, len);
                        IpTxQueue.put(data);
                    }
                    PclLog.w(TAG, "UsbThread: After Running && Connected");
                    // After the loop the device is released, and the outer loop goes back to
                    // waiting for an activated companion.
                    manageDisconnectedSocket();
                    if (mUsbCompanion != null)
                        mUsbCompanion.closeDevice();
                } else {
                    PclLog.e(TAG, "UsbThread: connect failed!");
                    sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            PclLog.i(TAG, e);
        } finally {
            // Runs on interruption as well as normal exit, releasing the port and device and
            // reporting the disconnection.
            closeUsbSerialPort();
            if (mUsbCompanion != null)
                mUsbCompanion.closeDevice();
            manageDisconnectedSocket();
            PclLog.d(TAG, "UsbThread: Ended");
        }
    }

    @Override
    public void write(byte[] data) throws InterruptedException {
        synchronized (mUsbSerialPortWriteLock) {
            if (mUsbSerialPort != null) {
                // Writes can be partial: for 10 bytes of data where the first call returns 4, the
                // next call sends the remaining 6 from offset 4. This repeats until every byte is
                // out or an interruption is detected; an IOException drops the rest without
                // retrying.
                int writtenByteCount = 0;
                do {
                    int bytesSent;
                    try {
                        byte[] remaining = Arrays.copyOfRange(data, writtenByteCount, data.length);
                        bytesSent = mUsbSerialPort.write(remaining, 100);
                    } catch (IOException e) {
                        PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                        return;
                    }
                    writtenByteCount += bytesSent;
                } while (!checkInterruption(new InterruptedException()) &&
                        (writtenByteCount < data.length));
            }
        }
    }

    /**
     * Stops the current thread.
     */
    @Override
    void cancel() {
        super.cancel();
        closeUsbSerialPort();
        // Interrupting wakes run from its one-second sleeps, so it reaches the catch and the
        // cleanup in finally.
        interrupt();
    }

    /**
     * Closes the USB communication port used for synchronous communication.
     */
    void closeUsbSerialPort() {
        PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
        // Cleared before waiting on the locks: the read loop can hold the read lock for up to 100
        // ms, and it exits once it sees the flag false.
        mUsbConnected = false;
        synchronized (mUsbSerialPortReadLock) {
            synchronized (mUsbSerialPortWriteLock) {
                if (mUsbSerialPort != null) {
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException e) {
                        PclLog.w(TAG, e);
                    }
                    mUsbSerialPort = null;
                }
            }
        }
        // The device connection is closed after the locks are released; it is the one last stored
        // by connect.
        if (mUsbDeviceConnection != null)
            mUsbDeviceConnection.close();
    }
}
