/*
 * Stand-in for com.deemons.serialportlib.SerialPort (JitPack-only serial port library, not served).
 * Opens a device path: a path a device peer registered in standin.serial.SerialDevices gets an
 * in-memory stream pair connected to that peer; any other existing path (a pseudo-terminal, a named
 * pipe) is opened as a file for reading and writing. Line settings (baud rate, data/stop bits,
 * parity) have no effect here.
 */
package com.deemons.serialportlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.serial.SerialDevices;

public class SerialPort {

    private static String suPath = "/system/bin/su";

    private final InputStream inputStream;
    private final OutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags, int dataBits, int stopBits, int parity) throws IOException {
        SerialDevices.Link link = SerialDevices.open(device.getPath());
        if (link != null) {
            inputStream = link.input;
            outputStream = link.output;
        } else if (device.exists()) {
            inputStream = new FileInputStream(device);
            outputStream = new FileOutputStream(device);
        } else {
            throw new IOException("no such serial device: " + device.getPath());
        }
    }

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        this(device, baudrate, flags, 8, 1, 0);
    }

    /**
     * The path is only stored. No constructor here runs su, so changing it has no effect, unlike
     * the library, where it names the su binary used to open up device permissions.
     */
    public static void setSuPath(String path) {
        suPath = path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void closeSerial() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
    }
}
