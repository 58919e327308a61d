/*
 * Holds one meter serial port in a shared instance. openMeterPort closes any previous port and
 * opens a new one keyed by the trimmed device model, and setZcMeterSerialPort passes a receive
 * callback to whichever port is current.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.ZCMeterSerialPort;

public class MeterManager {

    private static MeterManager uhfPortManager;
    private ZCMeterSerialPort zcMeterSerialPort;

    /**
     * Has no effect before openMeterPort, and a port opened later does not get this callback, so
     * call it after opening.
     */
    public void setZcMeterSerialPort(ControlCallBack controlCallBack) {
        if (zcMeterSerialPort != null) zcMeterSerialPort.setReceiveCallBack(controlCallBack);
    }

    public static MeterManager getInstance() {
        if (uhfPortManager == null) {
            uhfPortManager = new MeterManager();
        }
        return uhfPortManager;
    }

    /**
     * Every call creates and opens a new port, closing the previous one first.
     */
    public boolean openMeterPort(Context context) {
        closeMeterPort();
        String devicesType = android.os.Build.MODEL.trim();
        zcMeterSerialPort = new ZCMeterSerialPort(context);
        return zcMeterSerialPort.open(devicesType);
    }

    public void closeMeterPort() {
        if (zcMeterSerialPort != null) {
            zcMeterSerialPort.close();
        }
    }
}
