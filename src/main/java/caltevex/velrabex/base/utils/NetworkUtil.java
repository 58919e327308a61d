/*
 * Reports the backend reachable when pinging its host count times, within count * 2 seconds (e.g.
 * 3 pings, 6 s), yields any average round-trip time.
 */
package caltevex.velrabex.base.utils;

import caltevex.velrabex.base.common.Constants;

/**
 * Whether the machine reaches its backend.
 */
public class NetworkUtil {

    /**
     * @param count pings sent to the backend host ({@link Constants#BASE_URL})
     */
    public static boolean isNetworkOnline(int count) {
        return PingUtil.getAvgRTT(Constants.BASE_URL, count, count * 2) >= 0;
    }
}
