/*
 * Declares the operations of a compressor-bin controller: device setup and teardown, callback
 * registration, firmware update, the IoT channel flags, and main-board commands for compression
 * parameters, the motor, fullness, a start threshold, power-off, distance and the device id.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

public interface ICompressorHelper {
    boolean initDev(Context context, int deviceType);

    boolean deInit(int deviceType);

    void addControlCallBack(ControlCallBack callBack);


    void updateFirmware(String softPath, CompressorHelper.DeviceInterface type);

    void autoLinkToIot(boolean passageOneHaveOpen, boolean passageTwoHaveOpen);

    /**
     * 发送指令给压缩箱一段板
     */
    boolean sendCmdToMainBoard(int boxCode, int functionCode, int actionStatus, String gotoPosition);

    /**
     * Targets are named by CompressorHelper.DeviceInterface rather than by the DeviceType used in
     * IOrtHelper.
     */
    void sendCmdToPort(CompressorHelper.DeviceInterface type, String msg);


    /**
     * 设置压缩参数
     *
     * @param fullLevel 压缩要求
     * @param distance  送到固定位置的距离
     */
    boolean sendCmdToSysDistanceParams(int fullLevel, int distance);

    //通知主板开启电机
    boolean sendCmdTo2ThCompressMotor(int action);

    //获得压缩电机状态
    boolean getCompressMotorState();

    //设置重量
    boolean setFullness(int weight);

    boolean sendCmdToPowerOffAndroid();

    boolean setCompressStartThreshold(int celsius);


    boolean sendCmdToGetDistance(int boxCode);

    boolean sendCmdToGetDeviceId();

}
