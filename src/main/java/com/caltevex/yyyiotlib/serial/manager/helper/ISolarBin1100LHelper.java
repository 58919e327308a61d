/*
 * Declares control of a motor board and relay boards: motor start, stop, reset and speed, screw
 * run-time, direction and compress-delay settings, input and relay port queries, relay power
 * switching, version lookup and key event handling.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.view.KeyEvent;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

public interface ISolarBin1100LHelper {
    boolean initDev(Context context, int deviceType);

    boolean deInit(int deviceType);

    void addControlCallBack(ControlCallBack callBack);


    void getMotorControllerData();

    void startMotor();

    void stopMotor();

    void resetMotor(boolean putUp);

    void setMotorSpeed(int speed);

    void setScrewDownOnceRunTimeLength(int ms);

    void setScrewMoveDirect(int direct);

    void setCompressDelayTimeLength(int second);

    void queInputPortStatus(int boardId,int portId);

    /**
     * Relay operations address one port by boardId and portId, while queAllRelayPortStatus covers
     * every port of a single board.
     */
    void queRelayPortStatus(int boardId, int portId);

    void queAllRelayPortStatus(int boardId);

    void powerOnRelayPort(int boardId, int portId);

    void powerOffRelayPort(int boardId, int portId);
    void getHardwareAndSoftVer();


    void resolveKeyEvent(KeyEvent event);

}
