package com.torlarex.ui.singapore;

import android.view.ViewGroup;

/**
 * The advertising frame, plugged in through {@link Holder}.
 */
public interface FrameAdvertising
{
    /**
     * Play the advertising into {@code slot}.
     */
    void playInto(ViewGroup slot);

    /** The plugged-in instance, or null. */
    final class Holder
    {
        /**
         * Volatile so a set from any thread is seen by the UI thread.
         */
        private static volatile FrameAdvertising instance;

        private Holder() { }

        public static void set(FrameAdvertising a) { instance = a; }

        static FrameAdvertising get() { return instance; }
    }
}
