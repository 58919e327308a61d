/*
 * Declares the base board contract that IFoodWHelper extends: lifecycle, callback registration,
 * the IoT channel flags and websocket link, firmware update, and weight, distance, device-id and
 * raw commands addressed by DeviceType.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

import okhttp3.WebSocket;

public interface IOrtHelper {
    /**
     * 初始化设备相关
     */
    boolean initDev(Context context, int deviceType);

    boolean deInit(int deviceType);

    void addControlCallBack(ControlCallBack callBack);

    void autoLinkToIot(boolean passageOneHaveOpen, boolean passageTwoHaveOpen);

    /**
     * 发送指令给回收箱一段板
     */
    boolean sendCmdToMainBoard(int boxCode, int functionCode, int actionStatus, String gotoPosition);

    boolean sendCmdToGetWeight(int boxCode);

    boolean sendCmdToGetDistance(int boxCode);

    boolean sendCmdToGetDeviceId();

    /**
     * In FoodWHelper, both sendCmdToPort overloads act only for DeviceType.RECYCLE and drop
     * everything else.
     */
    void sendCmdToPort(DeviceType type, String msg);

    void sendCmdToPort(DeviceType type, byte[] cmd);

    void setUpIotPassage(WebSocket ws);

    void updateFirmware(String softPath, DeviceType type);
}
