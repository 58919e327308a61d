package com.pili.pldroid.player;

/**
 * Stand-in for PLDroidPlayer's error listener (not served).
 */
public interface PLOnErrorListener {
    boolean onError(int errorCode);
}
