package com.torlarex.backend.api;

import java.util.function.Supplier;

/**
 * The channel for cloud-to-machine commands.
 */
public interface CommandChannel {

    /**
     * Start the channel and deliver connection changes and received commands to {@code listener}.
     */
    void open(Supplier<MachineSession> session, Listener listener);

    /**
     * Stops the channel opened with open().
     */
    void close();

    /**
     * Report progress on a received command. Optional: the default does nothing.
     */
    default void acknowledge(MachineCommand command, Ack ack) {
    }

    /**
     * Publish a string on a named channel.
     *
     * @return {@code false} when it was not published; the default never publishes
     */
    default boolean publish(String channel, String data) {
        return false;
    }

    /** Delivery and lifecycle callbacks. */
    interface Listener {

        /**
         * @param connected whether the channel is usable
         * @param reason detail for the status display
         */
        default void onConnection(boolean connected, String reason) {
        }

        /**
         * The only callback that must be implemented. onConnection defaults to doing nothing.
         */
        void onCommand(MachineCommand command);
    }

    /** Progress of a command. */
    enum Ack {
        RECEIVED,
        STARTED,
        DONE,
        FAILED
    }
}
