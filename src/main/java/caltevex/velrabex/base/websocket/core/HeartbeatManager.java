/*
 * Tracks link health with two fields: onHeartbeat stamps the time and sets the flag true, and only
 * checkHeartbeatTimeout sets it false.
 */
package caltevex.velrabex.base.websocket.core;

/**
 * Whether the platform still answers on the websocket: each message from it counts as a
 * heartbeat, and {@link #checkHeartbeatTimeout()} (run by the back task every cycle) marks the
 * link dead when none came for {@link #TIMEOUT_MS}. Live data is only sent while it is normal.
 */
public class HeartbeatManager {

    static final long TIMEOUT_MS = 60_000;

    public static volatile boolean isHeartbeatNormal = false;

    /**
     * Starts at 0, so a check before any heartbeat finds the gap over the timeout; a heartbeat at
     * t stays normal through a check at t + 60 000 ms and fails at t + 60 001.
     */
    private volatile long lastHeartbeat;

    private static final HeartbeatManager INSTANCE = new HeartbeatManager();

    public static HeartbeatManager getInstance() {
        return INSTANCE;
    }

    public void onHeartbeat() {
        lastHeartbeat = System.currentTimeMillis();
        isHeartbeatNormal = true;
    }

    public void checkHeartbeatTimeout() {
        if (System.currentTimeMillis() - lastHeartbeat > TIMEOUT_MS) {
            isHeartbeatNormal = false;
        }
    }
}
