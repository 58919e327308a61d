/*
 * Declares the control contract for the RvmHelper device family. It covers setup and teardown,
 * callback registration, and firmware update and port routing keyed by RvmHelper.DeviceInterface.
 * It adds commands and queries for weighing, distance sensing, doors, scanners, a crusher,
 * lighting, ventilation and spraying.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

public interface IRvmHelper {
    boolean initDev(Context context, int deviceType);

    boolean deInit(int deviceType);

    void addControlCallBack(ControlCallBack callBack);

    void updateFirmware(String softPath, RvmHelper.DeviceInterface type);

    void autoLinkToIot(boolean passageOneHaveOpen, boolean passageTwoHaveOpen);

    /**
     * 发送指令给回收箱一段板
     */
    boolean sendCmdToMainBoard(int boxCode, int functionCode, int actionStatus, String gotoPosition);

    /**
     * Targets are chosen by RvmHelper.DeviceInterface, which is a different type from the
     * DeviceType used by IOrtHelper, so implementations of the two contracts are not
     * interchangeable.
     */
    void sendCmdToPort(RvmHelper.DeviceInterface type, String msg);

    void sendCmdToPort(RvmHelper.DeviceInterface type, byte[] cmd);

    /**
     * 设置称重的皮重
     */
    boolean setTareWeight(int boxCode);

    void getTemHum();

    boolean getDistanceByDId(int boxCode);

    /**
     * 获得当前推杆位置
     */
    int getMotorStayLocation(long waitTime);

    boolean getDevStatus(int boxCode);

    int getWeightByWIdSync(int wid, long time);

    boolean sendCmdToScannerBoard(int code, int broadcastSolt, String kg);

    boolean uploadCheckResultToBoard(int valueType, int check_type_value);

    /**
     * 检测结果返回
     */
    boolean uploadCheckResultToBoard(int brand, int kind, boolean isState);

    void setRunModel(int model, int userType);

    /**
     * Boolean counterpart of getWeightByWIdSync without a time argument; getDistanceByDId pairs
     * with getDistanceByDIdSync in the same way.
     */
    boolean getWeightByWId(int wid);

    boolean getDistanceByStatus(int status);

    int getDistanceByDIdSync(int boxCode, long time);

    /**
     * Takes a variable number of path strings, so callers may pass any count, including none.
     */
    void setSerialPortPath(String... cmd);

    boolean openScanSerialPort(Context context);

    boolean openScanBSerialPort(Context context);

    boolean openCrusherSerialPort(Context context);

    boolean openRecycling2SerialPort(Context context);

    /**
     * Getter and setter pairs for the weight status and the left and right distance status flags,
     * which an implementation keeps as state between calls.
     */
    boolean isWeightStatus();

    void setWeightStatus(boolean status);

    /**
     * 推杆舵机操作
     */
    void pushrod(boolean is_init, int key_down);

    boolean isDistanceLeftStatus();

    void setDistanceLeftStatus(boolean status);

    boolean isDistanceRightStatus();

    void setDistanceRightStatus(boolean status);

    void set360LedColor1(int wid);

    void set360LedColor(int wid);

    void sendVentilator(boolean isOpen, int time);

    void sendTopLight(boolean open);

    void sendOzone(boolean open);

    void startUpSpary(int time);

    /**
     * 打开或关闭投递门
     *
     * @param openOrClose
     * @param port
     */
    boolean openOrCloseEntrance(int port, boolean openOrClose);

    boolean openL88Door(int port);

    boolean turnOnOrOffScannerPower(int port, boolean onOrOff);

    /**
     * Accepts a variable list of int parameters and returns an int.
     */
    int exeCrushMotorCmd(int... params);

    boolean testOpenOrCloseCrashMotor(boolean operate);

    void powerOnInsideLamp(boolean isOpen);

    /**
     * Combines a scanner power choice with the device-id request; the trailing types list may be
     * empty.
     */
    boolean getDevIdAndEnableEntrance(boolean isTurnOnScannerPower, boolean scannerPower, int... types);

    void sendCmdToControl2SensorMotor(int runStatus);

    boolean sendOtherControlCmd(int value);

    boolean openRecycleDoor();

    boolean getScanALive();

    boolean getScanBLive();


    void setCrusherPosition(int location);

    void setMotorRunSpeed(int runSpeed);
}
