/*
 * Exposes the IOrtHelper operations over one serial port held by a shared instance. initDev opens
 * the port and attaches any stored receive callback. The request methods build JSON with
 * testJsonCmdStr and write it through sendCmdToPort, which routes only RECYCLE. deInit closes and
 * drops the port so initDev can open it again, and while no port is held each request method
 * returns false and sends nothing.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;

import java.io.File;

import okhttp3.WebSocket;

public class OtrHelper implements IOrtHelper {
    static OtrHelper rvmHelper;
    static boolean isSDKToOut = true;

    ControlCallBack controlCallBack;


    ISerialPort recyclingSerialPort;

    /**
     * Creates the shared instance on the first call. While isSDKToOut is set, which is its
     * default, it also starts the logger in a folder under external storage. Later calls return
     * that same instance.
     */
    public static IOrtHelper getInstance() {
        if (rvmHelper == null) {
            rvmHelper = new OtrHelper();
            if (isSDKToOut) {
                Logger.init(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestRecyclingSDK" + File.separatorChar + "logger");
            }
        }
        return rvmHelper;
    }

    @Override
    public boolean initDev(Context context, int lineState) {
        // Opens only once. A second call returns false and does not reopen until deInit is called.
        if (recyclingSerialPort == null) {
            String devicesType = android.os.Build.MODEL.trim();
            CmdHelper.getInstance().setSerialFlag(2);
            recyclingSerialPort = new RecyclingSerialPort(context);
            // The callback stored by addControlCallBack is attached before open, so a callback
            // added before initDev still receives data.
            if (controlCallBack != null) {
                recyclingSerialPort.setReceiveCallBack(controlCallBack);
            }
            return recyclingSerialPort.open(devicesType);
        }
        return false;
    }

    @Override
    public void autoLinkToIot(boolean autoReConnect, boolean isBtMachine) {
        //do nothing
    }

    /**
     * Stores the callback for a later initDev and, when a port is already held, applies it right
     * away.
     */
    @Override
    public void addControlCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setReceiveCallBack(controlCallBack);
        }
    }

    /**
     * Only DeviceType.RECYCLE is routed, and with no port held the command is dropped.
     */
    @Override
    public void sendCmdToPort(DeviceType type, String cmd) {
        if (type == DeviceType.RECYCLE) {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(cmd);
            }
        }
    }

    @Override
    public void sendCmdToPort(DeviceType type, byte[] cmd) {
    }

    /**
     * The WebSocket goes only to the current port. A port opened by a later initDev does not get
     * it, so call this after initDev.
     */
    @Override
    public void setUpIotPassage(WebSocket webSocket) {
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setWebSocket(webSocket);
        }
    }

    @Override
    public void updateFirmware(String filePath, DeviceType type) {
        if (recyclingSerialPort != null && type == DeviceType.RECYCLE) {
            recyclingSerialPort.updateFirmware(filePath);
        }
    }

    /**
     * Closes the port and releases the reference, and always reports true.
     */
    @Override
    public boolean deInit(int lineState) {
        if (recyclingSerialPort != null) {
            recyclingSerialPort.close();
            recyclingSerialPort = null;
        }
        return true;
    }

    /**
     * Sends with an empty name. True means a port was held when sending, not that the board
     * answered.
     */
    @Override
    public boolean sendCmdToMainBoard(int boxCode, int functionCode, int state, String value) {
        String cmdStr = testJsonCmdStr(boxCode, functionCode, state, "", value);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, cmdStr);
            return true;
        }
        return false;
    }

    /**
     * Requests a weight reading using the REAL_TIME_WEIGHT function code, status 1, and empty name
     * and value.
     */
    @Override
    public boolean sendCmdToGetWeight(int boxCode) {
        String cmdStr = testJsonCmdStr(boxCode, CmdConstants.CommonDataId.REAL_TIME_WEIGHT, 1, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, cmdStr);
            return true;
        }
        return false;
    }

    /**
     * Same shape as the weight request, but with the fixed function code 5028.
     */
    @Override
    public boolean sendCmdToGetDistance(int boxCode) {
        String cmdStr = testJsonCmdStr(boxCode, 5028, 1, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, cmdStr);
            return true;
        }
        return false;
    }

    /**
     * Writes the two predefined commands straight to the port, device id first and then version,
     * without the DeviceType check.
     */
    @Override
    public boolean sendCmdToGetDeviceId() {
        if (recyclingSerialPort != null) {
            recyclingSerialPort.sendCmdToPort(CmdConstants.NEW_GET_DEVICE_ID);
            recyclingSerialPort.sendCmdToPort(CmdConstants.NEW_GET_DEVICE_VERSION);
            return true;
        }
        return false;
    }

    /**
     * 生成发送给主板的JSON指令
     *
     * @param boxId        分控板地址
     * @param functionCode 功能码
     * @param state        状态
     * @param key          键
     * @param value        值
     * @return JSON指令字符串
     */
    public String testJsonCmdStr(int boxId, int functionCode, int state, String key, String value) {
        // Gson keeps insertion order, so sendCmdToGetDistance(3) sends
        // {"box_code":3,"func_code":5028,"status":1,"name":"","value":""}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("box_code", boxId);
        jsonObject.addProperty("func_code", functionCode);
        jsonObject.addProperty("status", state);
        jsonObject.addProperty("name", key);
        jsonObject.addProperty("value", value);
        return jsonObject.toString();
    }

    public enum DeviceInterface {
        RECYCLE(0);

        /**
         * The code argument is accepted but not stored.
         */
        DeviceInterface(int code) {}
    }
}
