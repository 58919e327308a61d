/*
 * Drives an LED over one serial port held by a shared instance. initDev opens the port, the colour
 * methods write five-byte frames to it, and deInit closes it. The breathing effect runs on a
 * pooled worker thread and stops when the volatile isLedTurnOff flag is cleared, which turnOffLed
 * and deInit do.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan2SerialPort;
import com.caltevex.yyyiotlib.util.ThreadManager;

public class LedHelper {
    static LedHelper compressorHelper;
    static boolean isSDKToOut = true;

    ControlCallBack controlCallBack;

    ISerialPort recyclingSerialPort;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static LedHelper getInstance() {
        if (compressorHelper == null) {
            compressorHelper = new LedHelper();
        }
        return compressorHelper;
    }

    /**
     * Opens only when no port is held, passing the trimmed device model to open. With a port
     * already held it returns false and does not reopen.
     */
    public boolean initDev(Context context, int lineState) {
        if (recyclingSerialPort == null) {
            String devicesType = android.os.Build.MODEL.trim();
            recyclingSerialPort = new Scan2SerialPort(context);
            return recyclingSerialPort.open(devicesType);
        }
        return false;
    }

    /**
     * The callback reaches a port only if one is held now. initDev does not apply a stored
     * callback, so call this after initDev.
     */
    public void addControlCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setReceiveCallBack(controlCallBack);
        }
    }

    /**
     * Only RECYCLE is routed, and nothing is sent while no port is held.
     */
    public void sendCmdToPort(DeviceInterface deviceInterface, String cmd) {
        if (deviceInterface == DeviceInterface.RECYCLE) {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(cmd);
            }
        }
    }

    public void updateFirmware(String filePath, DeviceInterface deviceInterface) {
        if (recyclingSerialPort != null && deviceInterface == DeviceInterface.RECYCLE) {
            recyclingSerialPort.updateFirmware(filePath);
        }
    }

    /**
     * Stops the breathing loop, closes the port and drops the reference, so a later initDev opens
     * it again. Always returns true.
     */
    public boolean deInit(int lineState) {
        isLedTurnOff = false;
        if (recyclingSerialPort != null) {
            recyclingSerialPort.close();
            recyclingSerialPort = null;
        }
        return true;
    }


    /*
     * 指定led灯色
     */
    public void turnOnLedForSpecifyRGB(String rgb) {
        // Needs a 7-character string containing '#', read as #RRGGBB: "#FF8000" gives red 255,
        // green 128, blue 0, sent after two fixed leading bytes. Other input is ignored, and
        // non-hex digits make parseInt throw NumberFormatException.
        if (rgb.contains("#") && rgb.length() == 7) {
            int red = Integer.parseInt(rgb.substring(1, 3),16);
            int green = Integer.parseInt(rgb.substring(3, 5),16);
            int blue = Integer.parseInt(rgb.substring(5, 7),16);
            if (recyclingSerialPort != null) {
                recyclingSerialPort
                        .sendCmdToPort(new byte[]{(byte) (36), (byte) (255), (byte) (red), (byte) (green), (byte) (blue)});
            }
        }
    }

    volatile boolean isLedTurnOff = false;
    /*
     * 灯光呼吸
     */
    public void turnOnLedWithBreathing(String rgb) {
        // Guards against starting a second loop while one is running. The flag is volatile, so
        // the worker sees it change promptly.
        if (isLedTurnOff) {
            return;
        }
        isLedTurnOff = true;

        // If the colour string fails this check, the flag stays set with no loop running, so later
        // calls return early until turnOffLed or deInit clears it.
        if (rgb.contains("#") && rgb.length() == 7) {
            ThreadManager.getThreadPollProxy().execute(
                    () -> {
                        while (isLedTurnOff) {
                            if (recyclingSerialPort != null) {
                                // The colour is parsed again on each outer pass, so every 20-frame
                                // cycle restarts from the requested red.
                                int red = Integer.parseInt(rgb.substring(1, 3),16);
                                int green = Integer.parseInt(rgb.substring(3, 5),16);
                                int blue = Integer.parseInt(rgb.substring(5, 7),16);

                                // One cycle is 20 frames sent 800 ms apart, about 16 s. With
                                // "#102030" the red sent climbs 16, 19, ..., 73, while green 32
                                // and blue 48 stay fixed.
                                for (int i = 0; i < 20; i++) {
                                    if (!isLedTurnOff) {
                                        break;
                                    }
                                    recyclingSerialPort
                                            .sendCmdToPort(new byte[]{(byte) (36), (byte) (255), (byte) (red), (byte) (green), (byte) (blue)});

                                    // Red has no cap. Above 255 the byte cast keeps only the low 8
                                    // bits, so 256 is sent as 0.
                                    red += 3;

                                    SystemClock.sleep(800);
                                }
                            }
                        }
                    }
            );
        }
    }

    /*
     * 关闭灯光
     */
    public void turnOffLed() {
        // Clears the loop flag, which the loop checks before every frame, so the worker stops
        // sending frames. Throws if no port is open (before initDev or after deInit).
        isLedTurnOff = false;
        int red = 0;
        int green = 0;
        int blue = 0;
        recyclingSerialPort
                .sendCmdToPort(new byte[]{(byte) (36), (byte) (255), (byte) (red), (byte) (green), (byte) (blue)});
    }

    /**
     * Gson keeps insertion order, so (1, 7, 1, "n", "v") gives
     * {"box_code":1,"func_code":7,"status":1,"name":"n","value":"v"}.
     */
    public String testJsonCmdStr(int boxCode, int funcCode, int state, String name, String value) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("box_code", boxCode);
        jsonObject.addProperty("func_code", funcCode);
        jsonObject.addProperty("status", state);
        jsonObject.addProperty("name", name);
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
