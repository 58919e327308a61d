/*
 * Holds process-wide values for the socket layer. It defines fixed action strings for send,
 * message, pause, close and success events. Alongside them are mutable statics that any class can
 * read and overwrite directly: a counter, a serial number, a status text, the IC card type, a send
 * flag and the normal/repair-mode flag.
 */
package com.caltevex.yyyiotlib.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description: Socket常量
 */

public class IotConstants {
    public static final String SOCKET_CLIENT_MSG = "com.caltevex.mina.sendmsg";
    public static final String SOCKET_SERVER_MSG = "com.caltevex.mina.msg";
    public static final String SOCKET_CON_PAUSE = "com.caltevex.mina.pause";
    public static final String SOCKET_CON_CLOSE = "com.caltevex.mina.close";
    public static final String SOCKET_CON_SUCCESS = "com.caltevex.mina.success";
    /**
     * Atomic, so increments from several threads do not lose counts; the plain int SERIAL_NUM
     * below has no such guarantee.
     */
    public static AtomicInteger COUNTER = new AtomicInteger(0);
    public static int SERIAL_NUM = 0;

    public static String IOT_STATUS_INFO = "";
    public static final boolean INTERNAL_FLAG = false;

    public static final String X_APP_TOKEN = "YOUR_APP_TOKEN";
    // IC卡类型
    public static int IC_TYPE = -1;

    public static boolean IS_SEND_REPOSE_CMD = true;

    //设备是否正常使用(false表示抢修模式，true表示正常使用)
    public static boolean DEVICE_NORMAL_USE = true;

    /**
     * Update lifecycle codes run from 0 to 6 as plain ints, so nothing here rejects a code outside
     * that range.
     */
    public interface UpdateStatus{
        int UPDATE_INIT = 0; //初始化
        int UPDATE_START = 1; //开始更新
        int UPDATE_PENDING = 2; //准备更新
        int UPDATE_PROGRESS = 3; //更新进行中
        int UPDATE_FAIL = 4; //更新失败
        int UPDATE_SUCCESS = 5; //成功
        int UPDATE_END = 6; //更新关闭
    }
}
