package com.caltevex.yyyiotlib.serial;

import android.view.KeyEvent;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

import java.util.Map;

import okhttp3.WebSocket;

public interface IControlManager {

    /**
     * 设置驱动控制协议
     *
     * @param protocol
     */
    IControlManager setProtocolProgram(int protocol);

    /**
     * 连接端口
     *
     * @param serialIndex
     * @return
     */
    boolean linkToPort(int serialIndex);

    /**
     * 连接所有端口
     *
     * @param needTooLong 是否需要一直检测串口
     * @param needLogUp   是否记录并上报串口连接异常
     */
    void autoLinkToIot(boolean needTooLong, boolean needLogUp);

    /**
     * 断开端口
     *
     * @param serialIndex
     * @return
     */
    boolean unlinkToPort(int serialIndex);

    /**
     * 监测接收类是否开启
     *
     * @return
     */
    boolean checkReceiverIsNull();

    /**
     * 监测串口是否正常
     *
     * @param serialIndex
     * @return
     */
    boolean checkSerialIsNormal(int serialIndex);


    /**
     * 发送指令
     *
     * @param messageEntity
     */
    void sendCmdToPort(int serialIndex, String messageEntity);

    /**
     * 发送数据
     *
     * @param bytes
     */
    void sendRawDataTo(int serialIndex, byte[] bytes);

    /**
     * 升级
     *
     * @param path
     */
    void updateFirmware(String path);

    /**
     * 升级到指定的串口
     *
     * @param path
     * @param type
     */
    void updateFirmware(String path, int type);

    /**
     * 设置iot平台的传输通道
     */
    void setUpIotPassage(WebSocket mWebSocket);

    /**
     * 接收事件回调
     */
    void addControlCallBack(ControlCallBack controlCallBack);

    /**
     * 测试接口
     *
     * @return
     */
    String testJsonCmdStr(int boxCode, int function, int status, String list);

    /**
     * 测试接口
     *
     * @return
     */
    String testJsonCmdStr(int boxCode, int function, int status, String name, String value);

    /**
     * 设置柜机的数量
     *
     * @param boxCount
     */
    void setBoxCount(int boxCount);

    /**
     * 设置过滤器map
     */
    void setFilterMap(Map<String, Integer> filterMap);


    /**
     * 设置开机+关机指令的间隔时间
     *
     * @param powerOnTime
     */
    void setPowerOnTimeAndPowerOff(int protocolId, long powerOnTime);


    /**
     * 按钮监测
     *
     * @param keyCode
     */
    void resolveKeyEvent(KeyEvent keyCode);
}
