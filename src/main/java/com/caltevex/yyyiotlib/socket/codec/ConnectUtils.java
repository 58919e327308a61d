/*
 * Groups the default server host, port and timing constants with a helper that formats the current
 * local time as yyyy-MM-dd HH:mm:ss for log lines.
 */
package com.caltevex.yyyiotlib.socket.codec;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectUtils {
    public static final String HOST = "203.0.113.10";
    public static final int PORT = 8084;
    public static final int IDLE_TIME = 10;
    public static final int REPEAT_TIME = 5;
    public static final int TIMEOUT = 5;//连接超时

    public static String stringNowTime() {
        // A new formatter is made on each call, since SimpleDateFormat instances cannot be shared
        // between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date());
    }
}
