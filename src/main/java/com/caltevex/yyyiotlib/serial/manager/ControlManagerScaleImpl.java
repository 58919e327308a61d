/*
 * Routes scale-device operations to three serial channels (the main scale port, a second scale
 * port and an IC-card port), chosen by the integer port codes 0, 1 and 2. getInstance creates one
 * shared instance on first use and returns it afterwards. addControlCallBack gives one callback to
 * all three channels, and resolveKeyEvent later passes the same callback to the USB reader.
 * linkToPort opens a channel using the device model name, while close(-1) shuts all three.
 * Commands, zeroing, filters, the websocket and the one-argument firmware update are forwarded to
 * the main scale port alone.
 */
package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.IControlManager;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.ICSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.ICUsbPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scale2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.ScaleSerialPort;

import java.util.Map;

import okhttp3.WebSocket;

public class ControlManagerScaleImpl implements IScaleManager {
    public static final String TAG = "ControlManagerScaleImpl";
    /**
     * Port codes accepted by linkToPort, close and unlinkToPort; close also accepts -1, meaning
     * every port.
     */
    public static final int SCALE = 0;
    public static final int IC_CARD = 2;
    public static final int SCALE2 = 1;

    ICSerialPort icSerialPort;
    ISerialPort scaleSerialPort;
    ISerialPort scaleSerialPort2;
    /**
     * Shared instance built by getInstance; the Context from the first call is kept, and contexts
     * passed in later calls are ignored.
     */
    private static IScaleManager controlManager;
    private Context context;

    ControlCallBack controlCallBack;
    int protocolType = 0;

    public static int FLH_BAUD_RATE = 38400;
    public static int KL_BAUD_RATE = 2400;
    public static int YH_BAUD_RATE = 1200;
    public static String scaleType = "FLH";

    public ControlManagerScaleImpl(Context context) {
        this.context = context;
        scaleSerialPort = new ScaleSerialPort(context);
        icSerialPort = new ICSerialPort(context);
        scaleSerialPort2 = new Scale2SerialPort(context);
    }

    public static IScaleManager getInstance(Context context) {
        if (controlManager == null) {
            controlManager = new ControlManagerScaleImpl(context);
        }
        return controlManager;
    }


    /**
     * Stores the callback for resolveKeyEvent and hands it to each channel that exists, so all
     * three report to one receiver; calling again replaces it on every channel.
     */
    @Override
    public void addControlCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
        if (scaleSerialPort != null) {
            scaleSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (icSerialPort != null) {

            icSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (scaleSerialPort2 != null) {
            scaleSerialPort2.setReceiveCallBack(controlCallBack);
        }
    }

    /**
     * scaleType is static, so setting it through any instance changes the value every instance
     * reads.
     */
    public void setScaleType(String type) {
        scaleType = type;
    }

    public String getScaleType() {
        return scaleType;
    }


    /**
     * Each matching channel is closed if it exists; the USB reader's scan listener is removed on
     * every call, whatever port is given.
     */
    public void close(int port) {
        if (port == SCALE || port == -1) {
            if (scaleSerialPort != null)
                scaleSerialPort.close();
        }
        if (port == IC_CARD || port == -1) {
            if (icSerialPort != null)
                icSerialPort.close();
        }

        if (port == SCALE2 || port == -1) {
            if (scaleSerialPort2 != null)
                scaleSerialPort2.close();
        }
        ICUsbPort.newInstance(context).removeScanSuccessListener();
    }

    public void onDestroy() {
        close(-1);
    }

    @Override
    public void setBoxCount(int count) {
        // Writes a global field in CmdConstants, so the count applies to every user of that class,
        // not just this manager.
        CmdConstants.BOX_COUNT = count;
    }

    @Override
    public boolean linkToPort(int port) {
        // The trimmed model name is passed to open; an unknown port code returns false without
        // opening anything.
        String model = Build.MODEL.trim();
        if (port == SCALE) {
            return scaleSerialPort.open(model);
        } else if (port == IC_CARD) {
            return icSerialPort.open(model);
        } else if (port == SCALE2) {
            return scaleSerialPort2.open(model);
        }
        return false;
    }

    @Override
    public boolean unlinkToPort(int port) {
        close(port);
        return true;
    }

    @Override
    public boolean checkSerialIsNormal(int port) {
        return false;
    }

    @Override
    public void sendCmdToPort(int port, String cmd) {
        if (scaleSerialPort != null)
            scaleSerialPort.sendCmdToPort(cmd);
    }

    @Override
    public void sendRawDataTo(int port, byte[] data) {
        if (scaleSerialPort != null)
            scaleSerialPort.sendCmdToPort(data);
    }

    @Override
    public void updateFirmware(String path) {
        if (scaleSerialPort != null)
            scaleSerialPort.updateFirmware(path);
    }

    @Override
    public void updateFirmware(String path, int port) {

    }

    @Override
    public boolean checkReceiverIsNull() {
        // Looks only at the main scale port's callback; the IC-card and second scale ports are not
        // checked.
        return scaleSerialPort.getControlCallBack() == null ? true : false;
    }

    @Override
    public void resolveKeyEvent(KeyEvent event) {
        if (context != null) {
            // Attaches the stored callback to the USB reader only when it has none; if
            // addControlCallBack has not run yet, null is attached and the check repeats on the
            // next event.
            if (ICUsbPort.newInstance(context).getReceiveCallBack() == null) {
                ICUsbPort.newInstance(context).setReceiveCallBack(controlCallBack);
            }
            ICUsbPort.newInstance(context).resolveKeyEvent(event);
        }
    }

    @Override
    public IControlManager setProtocolProgram(int protocolType) {
        this.protocolType = protocolType;
        // Returns the shared instance held by getInstance, which is not necessarily this object.
        return controlManager;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {
        // A null map is skipped, so the port keeps whatever filter it already has.
        if (scaleSerialPort != null && filterMap != null) {
            scaleSerialPort.setFilterMap(filterMap);
        }
    }

    @Override
    public void setPowerOnTimeAndPowerOff(int hour, long minute) {
        // Each call builds a new helper from this manager's Context.
        new ZCPowerOffHelper(context).setPowerOnTimeAndPowerOff(hour, minute);
    }

    @Override
    public void autoLinkToIot(boolean isWifi, boolean isSSL) {
    }

    @Override
    public void setUpIotPassage(WebSocket webSocket) {
        if (scaleSerialPort != null)
            scaleSerialPort.setWebSocket(webSocket);
    }

    /**
     * Builds compact JSON in insertion order; for example, (3, 1, 0, "a") gives
     * {"box_code":3,"func_code":1,"status":0,"name":"a"}.
     */
    @Override
    public String testJsonCmdStr(int boxCode, int function, int status, String list) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("box_code", boxCode);
        jsonObject.addProperty("func_code", function);
        jsonObject.addProperty("status", status);
        jsonObject.addProperty("name", list);
        return jsonObject.toString();
    }

    @Override
    public String testJsonCmdStr(int boxCode, int function, int status, String name, String value) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("box_code", boxCode);
        jsonObject.addProperty("func_code", function);
        jsonObject.addProperty("status", status);
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("value", value);
        return jsonObject.toString();
    }

    @Override
    public void setZeroWeight() {
        if (scaleSerialPort != null) {
            // Sends the fixed zero command; the log line is written only when the scale port
            // exists.
            scaleSerialPort.sendCmdToPort(ScaleCmdHelper.Set2Zero);
            Logger.i("[Scale] set to zero weight.");
        }
    }
}
