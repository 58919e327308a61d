/*
 * Singleton front end for the compressor serial device. initDev creates a CompressSerialPort, sets
 * shared CmdHelper flags and opens the port; the command methods build a JSON string with
 * testJsonCmdStr and pass it through sendCmdToPort. The stored ControlCallBack reaches the port
 * whether it is added before or after initDev. A command method returns true when a port exists
 * and the command was handed to it, which does not mean the device answered. deInit closes and
 * drops the port so that initDev can run again.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.ICompressSerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.CompressSerialPort;

import java.io.File;

public class CompressorHelper implements ICompressorHelper {

    /**
     * Shared instance created lazily by getInstance; getCompressorHelper returns null until
     * getInstance has run.
     */
    static CompressorHelper compressorHelper;

    public static CompressorHelper getCompressorHelper() {
        return compressorHelper;
    }

    /**
     * Creates the instance on the first call only. The logger is set up in external storage only
     * at that first creation, and only if isSDKToOut is already true then.
     */
    public static CompressorHelper getInstance() {
        if (compressorHelper == null) {
            compressorHelper = new CompressorHelper();
            if (isSDKToOut) {
                Logger.init(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestRecyclingSDK" + File.separatorChar + "logger");
            }
        }
        return compressorHelper;
    }

    static boolean isSDKToOut = false;

    ControlCallBack controlCallBack;

    /**
     * The constructor discards its type argument; RECYCLE is the only target that sendCmdToPort
     * and updateFirmware route.
     */
    public static enum DeviceInterface {

        RECYCLE(0);//回收机

        DeviceInterface(int type) {
        }
    }

    @Override
    public boolean initDev(Context context, int requestCode) {
        // Initialises only while no port exists; a second call returns false without reopening,
        // and the Build.MODEL string is passed as the open address.
        if (recyclingSerialPort == null) {
            String model = Build.MODEL.trim();
            // The shared CmdHelper settings stay changed even if open returns false. A failed port
            // object is also kept, so a later initDev returns false until deInit clears it.
            CmdHelper.getInstance().setSerialFlag(2);
            CmdHelper.getInstance().setCompressorDev(true);
            recyclingSerialPort = new CompressSerialPort(context);
            if (controlCallBack != null) {
                recyclingSerialPort.setReceiveCallBack(controlCallBack);
            }
            CmdHelper.getInstance().setNeedSendHeartbeat(false);
            return recyclingSerialPort.open(model);
        }
        return false;
    }

    //回调方式
    @Override
    public void addControlCallBack(ControlCallBack controlCallBack) {
        // The callback is kept and forwarded now if the port exists; if added before initDev it is
        // forwarded when the port is created.
        this.controlCallBack = controlCallBack;
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setReceiveCallBack(controlCallBack);
        }
    }

    @Override
    public void sendCmdToPort(DeviceInterface deviceInterface, String json) {
        // Commands for other device kinds, or sent while no port exists, are dropped silently.
        if (deviceInterface == DeviceInterface.RECYCLE && recyclingSerialPort != null) {
            recyclingSerialPort.sendCmdToPort(json);
        }
    }

    @Override
    public void updateFirmware(String updatePath, DeviceInterface deviceInterface) {
        if (recyclingSerialPort != null && deviceInterface == DeviceInterface.RECYCLE) {
            recyclingSerialPort.updateFirmware(updatePath);
        }
    }
    /**
     * Uses the same guard as updateFirmware but goes through the port's updateFirmwareBySdk.
     */
    public void updateFirmware2(String updatePath, DeviceInterface deviceInterface) {
        if (recyclingSerialPort != null && deviceInterface == DeviceInterface.RECYCLE) {
            recyclingSerialPort.updateFirmwareBySdk(updatePath);
        }
    }

    @Override
    public boolean deInit(int type) {
        // The port field is cleared after close, so initDev can create a new port.
        if (recyclingSerialPort != null) {
            recyclingSerialPort.close();
            recyclingSerialPort = null;
        }
        return true;
    }

    @Override
    public void autoLinkToIot(boolean isLinkIot, boolean isVerify) {
        // Writes two static flags in CmdConstants, so the setting is shared by every user of those
        // constants.
        CmdConstants.passageOneHaveOpen = isLinkIot;
        CmdConstants.passageTwoHaveOpen = isVerify;
    }

    @Override
    public boolean sendCmdToMainBoard(int boxCode, int type, int func_code, String jsonValue) {
        // The JSON is built even when no port exists; in that case false means nothing was sent.
        String json = testJsonCmdStr(boxCode, type, func_code, "", jsonValue);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToGetDeviceId() {
        if (recyclingSerialPort != null) {
            // This raw byte frame goes through the byte-array overload instead of the JSON path.
            byte[] value = new byte[]{(byte) 0xAA, 0x55, (byte) 0xC9, (byte) 0x83, 0x21, 0x03, 0x01, 0x00, 0x00};
            recyclingSerialPort.sendCmdToPort(value);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToSysDistanceParams(int distanceLimt, int distanceCorrection) {
        // Both values travel in one value string joined by "|"; for example, 120 and 5 give
        // "120|5".
        String json = testJsonCmdStr(1, 39, 0x4d, "", (distanceLimt + "|" + distanceCorrection));
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToGetDistance(int type) {
        // The type argument is not used, so every call sends the same request.
        String json = testJsonCmdStr(1, 42, 0x4f, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean getCompressMotorState() {
        String json = testJsonCmdStr(1, 43, 0x50, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToPowerOffAndroid() {
        String json = testJsonCmdStr(1, 40, 0x4e, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean setCompressStartThreshold(int count) {
        String json = testJsonCmdStr(1, 37, 0x51, "", count + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean setFullness(int fuLLDistance) {
        String json = testJsonCmdStr(1, 38, 0x52, "", fuLLDistance + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdTo2ThCompressMotor(int status) {
        String json = "";
        if (recyclingSerialPort != null) {
            // Statuses 0 to 3 select types 0x2c to 0x2f with codes 0x53 to 0x56. Any other status
            // leaves json empty, and that empty string is still sent and true is returned.
            switch (status) {
                case 0:
                    json = testJsonCmdStr(1, 0x2c, 0x53, "", "");
                    break;
                case 1:
                    json = testJsonCmdStr(1, 0x2d, 0x54, "", "");
                    break;
                case 2:
                    json = testJsonCmdStr(1, 0x2e, 0x55, "", "");
                    break;
                case 3:
                    json = testJsonCmdStr(1, 0x2f, 0x56, "", "");
                    break;
            }

            sendCmdToPort(DeviceInterface.RECYCLE, json);
            return true;
        }
        return false;
    }

    /**
     * Null until initDev and again after deInit; every send checks it first.
     */
    ICompressSerialPort recyclingSerialPort;//压缩机串口类

    /**
     * Arguments are not stored under their own names: type goes to func_code and func_code goes to
     * status. For example, sendCmdToGetDistance yields
     * {"box_code":1,"func_code":42,"status":79,"name":"","value":""}.
     */
    public String testJsonCmdStr(int boxCode, int type, int func_code, String name, String value) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("box_code", boxCode);
        jsonObject.addProperty("func_code", type);
        jsonObject.addProperty("status", func_code);
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("value", value);
        return jsonObject.toString();

    }
}
