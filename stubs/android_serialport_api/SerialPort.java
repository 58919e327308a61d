/*
 * Stand-in for android_serialport_api.SerialPort (the serial port JNI library of the printer SDK,
 * not served). Opens a device path: a path registered by a device peer in standin.serial.SerialDevices
 * (e.g. standin.printer.ReceiptPrinterStandIn) gets an in-memory line to that peer; any other
 * existing path (a pseudo-terminal, a named pipe) is opened as a file. The baud rate has no effect.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.serial.SerialDevices;

public class SerialPort {

    private final InputStream mFileInputStream;
    private final OutputStream mFileOutputStream;

    /**
     * The flags argument is ignored as well, and unlike the library no su chmod is tried on a
     * device it can't read or write, so such a path fails when the file streams open it.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        SerialDevices.Link link = SerialDevices.open(device.getPath());
        if (link != null) {
            mFileInputStream = link.input;
            mFileOutputStream = link.output;
        } else if (device.exists()) {
            mFileInputStream = new FileInputStream(device);
            mFileOutputStream = new FileOutputStream(device);
        } else {
            throw new IOException("no such serial device: " + device.getPath());
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
