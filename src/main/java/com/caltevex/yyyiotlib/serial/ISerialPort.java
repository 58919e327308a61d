/*
 * Contract for a serial-port device that is opened and closed by device path, sent commands as
 * bytes or strings, and checked for health. It is also given a filter map, a ControlCallBack and a
 * WebSocket.
 */
package com.caltevex.yyyiotlib.serial;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

import java.util.Map;

import okhttp3.WebSocket;

public interface ISerialPort {
    boolean open(String devicePath);

    boolean close();

    void sendCmdToPort(byte[] command);

    void sendCmdToPort(String cmd);

    void updateFirmware(String path);

    /**
     * 主动检测硬件状态接口
     */
    boolean detectSerialIsNormal();

    /**
     * 设置检测指令
     * <p>
     * 其中
     * 0 - 标识应答一秒一次读的检测指令
     * 1 - 标识要一直读的检测指令
     *
     * @param filterMap
     */
    void setFilterMap(Map<String, Integer> filterMap);

    /**
     * 设置硬件发来的数据接收监听
     *
     * @param controlCallBack
     */
    void setReceiveCallBack(ControlCallBack controlCallBack);

    /**
     * 设置iot平台的传输通道
     *
     * @param webSocket
     */
    void setWebSocket(WebSocket webSocket);


    /**
     * 获取事件回调
     */
    ControlCallBack getControlCallBack();

}
