/*
 * Keeps at most one server-sent-event stream per channel, reading commands for the logged-in
 * machine's serial number. open always tears down any previous client first, then builds a
 * ReconnectingSseClient whose token supplier re-reads the session on each call. Each event is
 * turned into a MachineCommand by SystemCommands.parse, and connection changes go to the listener.
 */
package com.torlarex.thirdparty.system;

import com.caltevex.velrabex.handler.thirdpary.ReconnectingSseClient;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;

import java.util.function.Supplier;

/**
 * The command channel to the system server: server-sent events from
 * {@code /recycling/rvm/messages/{sn}/stream} over {@link ReconnectingSseClient}, which owns the
 * reconnect and the heartbeat timeout.
 */
final class SystemCommandChannel implements CommandChannel {

    private static final long RECONNECT_MILLIS = 5_000;
    /**
     * Passed to the client as its heartbeat timeout: 45 seconds without traffic.
     */
    private static final long SILENCE_MILLIS = 45_000;

    private final String serverUrl;
    private ReconnectingSseClient client;

    SystemCommandChannel(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public synchronized void open(Supplier<MachineSession> session, Listener listener) {
        // Closing first means a repeated open replaces the stream rather than leaving two running.
        close();

        MachineSession s = session.get();
        // Without a serial number there is no stream URL; the listener hears a disconnect and no
        // client is created.
        if (s == null || s.serialNumber == null) {
            listener.onConnection(false, "no serial number — not logged in");
            return;
        }

        String url = serverUrl + "/recycling/rvm/messages/" + s.serialNumber + "/stream";

        client = new ReconnectingSseClient(url,
                () -> {
                    // The session is fetched on every token request, so reconnects pick up the
                    // current session; a failure yields null.
                    MachineSession live = session.get();
                    try {
                        return live == null ? null : SystemAuth.token(live);
                    } catch (Exception e) {
                        return null;
                    }
                },
                new ReconnectingSseClient.SseListener() {

                    @Override
                    public void onOpen() {
                        listener.onConnection(true, url);
                    }

                    @Override
                    public void onEvent(String event, String data) {
                        // Heartbeats and unnamed events parse to null and are dropped.
                        MachineCommand command = SystemCommands.parse(event, data);
                        if (command != null) {
                            listener.onCommand(command);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Falls back to toString when the throwable has no message, so the reason
                        // is never null.
                        listener.onConnection(false, t.getMessage() == null ? t.toString() : t.getMessage());
                    }

                    // Reconnect attempts and closure are not reported; the listener learns of
                    // drops only through onError.
                    @Override
                    public void onReconnecting(long delayMs) {
                    }

                    @Override
                    public void onClosed() {
                    }
                });

        client.setReconnectDelayMs(RECONNECT_MILLIS);
        client.setHeartbeatTimeoutMs(SILENCE_MILLIS);
        client.connect();
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            client.close();
        }
        // Cleared so that a second close, or the close at the start of open, does nothing.
        client = null;
    }
}
