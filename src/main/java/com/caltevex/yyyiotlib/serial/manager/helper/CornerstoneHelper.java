/*
 * Extends RvmHelper with a second serial port that drives a sensor motor. initDev opens the
 * inherited device first and then the Sensor2SerialPort. Motor run, speed and position requests go
 * out as 8-byte frames; speed and position frames get a CRC16 written into their last two bytes,
 * low byte first. Result uploads start the motor first when needed, and getMotorStayLocation sends
 * a status request and then polls the port for the answer.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.SystemClock;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.Sensor2SerialPort;
import com.caltevex.yyyiotlib.util.Crc16Utils;

/**
 * description: 基石定制
 */
public class CornerstoneHelper extends RvmHelper {
    static CornerstoneHelper cornerstoneHelper;

    /**
     * The first call creates the instance and sets CmdHelper's instance type to 2; later calls
     * return the same object.
     */
    public static IRvmHelper getInstance() {
        if (cornerstoneHelper == null) {
            cornerstoneHelper = new CornerstoneHelper();
            CmdHelper.getInstance().setInstanceType(2);
        }
        return cornerstoneHelper;
    }

    /**
     * Created once by initDev and kept after deInit, so a later initDev reopens the same object.
     */
    Sensor2SerialPort iSensor2SerialPort;

    @Override
    public boolean initDev(Context context, int link) {
        if (iSensor2SerialPort == null) {
            iSensor2SerialPort = new Sensor2SerialPort(context);
        }
        // The sensor port is opened only if the inherited initDev succeeds, because && stops at
        // the first false.
        return super.initDev(context, link) && iSensor2SerialPort.open("");
    }

    @Override
    public void addControlCallBack(ControlCallBack controlCallBack) {
        // If this is called before initDev, the sensor port does not exist yet and misses this
        // callback; initDev does not pass it on later.
        if (iSensor2SerialPort != null) {
            iSensor2SerialPort.setReceiveCallBack(controlCallBack);
        }
        super.addControlCallBack(controlCallBack);
    }

    @Override
    public boolean deInit(int type) {
        // The port is closed but not cleared, so the reference survives for reuse.
        if (iSensor2SerialPort != null) {
            iSensor2SerialPort.close();
        }
        return super.deInit(type);
    }

    @Override
    public void sendCmdToControl2SensorMotor(int runStatus) {
        byte[] value = null;
        // Only 0 and 1 have frames; any other runStatus sends nothing.
        if (runStatus == 0) {
            value = new byte[]{0x01, 0x06, 0x00, 0x00, 0x00, 0x01, (byte) 0x48, 0x0A};
        }
        if (runStatus == 1) {
            value = new byte[]{0x01, 0x06, 0x00, 0x00, 0x00, 0x02, (byte) 0x08, 0x0B};
        }
        if (value != null && iSensor2SerialPort != null) {
            iSensor2SerialPort.sendCmdToPort(value);
        }
    }
    @Override
    public void setMotorRunSpeed(int speed) {
        if (iSensor2SerialPort == null) {
            return;
        }
        // The speed is split into the high byte and then the low byte, so 300 (0x012C) becomes
        // 0x01, 0x2C; only the low 16 bits are kept.
        byte[]  value= new byte[]{0x01, 0x06, 0x00, 0x27, (byte)((speed & 0xFF00)>>8), (byte)(speed & 0x00FF), 0x00, 0x00};
        // Positions 6 and 7 start as placeholders and are overwritten with the CRC, low byte
        // first.
        int crcSum = Crc16Utils.getCrcCode(value, 0, 2);
        int lowSum = crcSum & 0x00ff;
        int highSum = (crcSum & 0xff00) >> 8;
        value[6] = (byte) lowSum;
        value[7] = (byte)  highSum;
        iSensor2SerialPort.sendCmdToPort(value);
    }

    @Override
    public boolean uploadCheckResultToBoard(int boxCode, int result, boolean needMotorRun) {

        // The motor command is sent before the inherited upload runs.
        if(needMotorRun){
            sendCmdToControl2SensorMotor(1);
        }

        return super.uploadCheckResultToBoard(boxCode, result,  needMotorRun);
    }

    @Override
    public boolean uploadCheckResultToBoard(int boxCode, int result) {
        // In this overload a result of 1 starts the motor; other results only upload.
        if (result == 1) {
            sendCmdToControl2SensorMotor(1);
        }
        return super.uploadCheckResultToBoard(boxCode, result);
    }

    @Override
    public int getMotorStayLocation(long timeout) {
        if (iSensor2SerialPort == null) {
            return -1;
        }
        // The status is reset to -1 before sending, so a stale value cannot be returned as the
        // answer.
        iSensor2SerialPort.setMotorStatusResult(-1);
        long start = System.currentTimeMillis();
        byte[] data = new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00};
        int crcSum = Crc16Utils.getCrcCode(data, 0, 2);
        int lowSum = crcSum & 0x00ff;
        int highSum = (crcSum & 0xff00) >> 8;
        data[6] = (byte) lowSum;
        data[7] = (byte)  highSum;
        iSensor2SerialPort.sendCmdToPort(data);
        // Waits in 5 ms steps until the status leaves -1 or timeout milliseconds have passed; with
        // a timeout of 0 the loop does not run. A return of -1 means there was no answer in time,
        // or no port.
        while (iSensor2SerialPort.getMotorStatusResult() == -1 && (System.currentTimeMillis() - start) < timeout) {
            SystemClock.sleep(5);
        }
        return iSensor2SerialPort.getMotorStatusResult();
    }

    @Override
    public void startUpSpary(int type) {
        // Nothing is returned, and the command is dropped when no port exists.
        String json = testJsonCmdStr(1, 97, 88, "", type + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
        }
    }

    @Override
    public void setRunModel(int boxCode, int type) {
        // boxCode fills box_code and type fills the value field.
        String json = testJsonCmdStr(boxCode, 98, 110, "", type + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
        }
    }
}
