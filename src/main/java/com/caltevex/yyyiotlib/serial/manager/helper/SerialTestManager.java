/*
 * Keeps one lazily created manager around a single metal-detection serial port. openMeterPort
 * creates and opens that port, and every other method forwards to it, doing nothing or returning 0
 * or false until a port has been opened.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.MetalDetectionSerialPort;

public class SerialTestManager {

    private static SerialTestManager instance;
    private MetalDetectionSerialPort metalDetectionSerialPort;

    public void setSerialPortCallback(ControlCallBack serialPortCallback) {
        // Only reaches a port that already exists, so call this after openMeterPort.
        if (metalDetectionSerialPort != null) {
            metalDetectionSerialPort.setReceiveCallBack(serialPortCallback);
        }
    }

    public static SerialTestManager getInstance() {
        if (instance == null) {
            instance = new SerialTestManager();
        }
        return instance;
    }

    public boolean openMeterPort(Context context, String portPath) {
        // Each call replaces the held port with a new object, so a callback set on an earlier port
        // is not carried over.
        metalDetectionSerialPort = new MetalDetectionSerialPort(context);
        return metalDetectionSerialPort.open(portPath);
    }

    public int getReferenceFrequency() {
        if (metalDetectionSerialPort != null) {
            // Returns 0 when no port has been opened.
            return metalDetectionSerialPort.initReferenceFrequency();
        } else {
            return 0;
        }
    }

    public void initMetalDetectorFrequency() {
        if (metalDetectionSerialPort != null) {
            metalDetectionSerialPort.initMetalDetectorFrequency();
        }
    }

    public void setOffsetThreshold(int offsetThreshold) {
        if (metalDetectionSerialPort != null) {
            metalDetectionSerialPort.setOffsetThreshold(offsetThreshold);
        }
    }
    public boolean isDetectionMetal(){
        if (metalDetectionSerialPort != null) {
           // Reports false when no port has been opened.
           return metalDetectionSerialPort.isDetectionMetal();
        }else {
            return false;
        }
    }
    public void closePort() {
        if (metalDetectionSerialPort != null) {
            metalDetectionSerialPort.close();
        }
    }
}
