package com.pili.pldroid.player;

/**
 * Stand-in for PLDroidPlayer's completion listener (not served).
 */
public interface PLOnCompletionListener {
    void onCompletion();
}
