package com.torlarex.data.media;

import com.torlarex.domain.media.AudioAssetStore;

/**
 * Process-wide home for the store that records where audio clips live. Defaults to a no-op until
 * a real store is set; same pattern as the other data-layer holders.
 */
public final class AudioAssets {

    /**
     * Volatile so a store set on one thread is seen by callers on others.
     */
    private static volatile AudioAssetStore STORE = new NoopStore();

    private AudioAssets() { }

    /** Sets the real store; {@code null} is ignored. */
    public static void set(AudioAssetStore store) {
        // Once a real store is set it can be replaced but never cleared back to the no-op.
        if (store != null) {
            STORE = store;
        }
    }

    /** The current store - never {@code null}. */
    public static AudioAssetStore get() {
        return STORE;
    }

    /** Default store: drops every path report until the real store is wired. */
    static final class NoopStore implements AudioAssetStore {
        @Override
        public void setAudioUrl(int audioId, String filePath) { }
    }
}
