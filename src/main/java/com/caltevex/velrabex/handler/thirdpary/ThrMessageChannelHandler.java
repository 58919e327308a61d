package com.caltevex.velrabex.handler.thirdpary;

import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;

/**
 * Owns the downlink delivering the machine's command stream.
 *
 * Two transports are supported and at most one runs at a time:
 *  - SSE ({@link SseMessageThrHandler})
 *  - RabbitMQ, switched on remotely through rvmInit ({@code rabbitMqConfig})
 */
public class ThrMessageChannelHandler {

    private static final String TAG = "[ThrMessageChannelHandler]";

    private ThrMessageChannelHandler() {}

    private static final class Holder {
        static final ThrMessageChannelHandler INSTANCE = new ThrMessageChannelHandler();
    }

    public static ThrMessageChannelHandler getInstance() {
        return Holder.INSTANCE;
    }

    /** Guards {@link #rabbitMqClient} and every SSE lifecycle change. */
    private final Object                  lock           = new Object();
    private       ReconnectingRabbitMqClient rabbitMqClient;

    /** Start the default transport: SSE. */
    public void startDefaultChannel() {
        // With the third-party API disabled no message channel is opened
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            LogHandler.i(TAG + ".startDefaultChannel third-party API disabled — no message channel");
            return;
        }

        // An active RabbitMQ client owns the downlink, so SSE is not started next to it.
        synchronized (lock) {
            if (rabbitMqClient != null) {
                LogHandler.i(TAG + ".startDefaultChannel RabbitMQ already active — SSE not started");
                return;
            }
            // start the SSE subscription
            SseMessageThrHandler.getInstance().initSseClient();
        }
    }

    /**
     * React to the {@code rabbitMqConfig} from the rvmInit reply: switch the downlink
     * to RabbitMQ when the config is usable, otherwise to SSE.
     */
    public void applyChannelConfig(AppInitEntity.RabbitMqConfig config) {
        // With the third-party API disabled every channel is stopped.
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            LogHandler.i(TAG + ".applyChannelConfig third-party API disabled — stopping every channel");
            stopAll();
            return;
        }
        // This only logs the problem. The locked block below then picks SSE because the config is
        // not usable.
        if (config != null && config.isEnabled() && !config.isUsable()) {
            // RabbitMQ switched on without host/queue: fall back to SSE.
            LogHandler.w(TAG + ".applyChannelConfig RabbitMQ enabled but host/queue missing — staying on SSE");
        }
        synchronized (lock) {
            // A usable config selects RabbitMQ. A null, disabled or unusable config always selects
            // SSE and drops any RabbitMQ client.
            if (config != null && config.isUsable()) {
                startRabbitMq(config);
            } else {
                startSse();
            }
        }
    }

    /** The API was switched off: no downlink transport survives it. */
    public void stopAll() {
        synchronized (lock) {
            stopRabbitMqLocked();
            SseMessageThrHandler.getInstance().stopSseClient();
        }
    }

    // ---- transport management -------------------------------------------------

    /** Switch the downlink to RabbitMQ, opening the connection once. */
    private void startRabbitMq(AppInitEntity.RabbitMqConfig config) {
        // A client that exists but is disconnected is closed and rebuilt with the new config. A
        // connected one is kept even if the config has changed.
        if (rabbitMqClient != null && rabbitMqClient.isConnected()) {
            // Already on RabbitMQ — keep the healthy connection.
            LogHandler.i(TAG + " RabbitMQ downlink already running");
            return;
        }
        // Release the SSE connection before opening the RabbitMQ one, so that
        // two downlinks never run in parallel.
        stopRabbitMqLocked();
        SseMessageThrHandler.getInstance().stopSseClient();

        LogHandler.i(TAG + " switching downlink to RabbitMQ: " + config.getHost() + ":"
                + config.portOrDefault() + " queue=" + config.getQueue());
        // Messages from RabbitMQ go through the same SSE event handler, so both transports
        // dispatch commands identically.
        rabbitMqClient = new ReconnectingRabbitMqClient(config, (op, body) ->
                SseMessageThrHandler.getInstance().handleEvent(op, body));
        rabbitMqClient.connect();
    }

    /** No usable RabbitMQ config: fall back to SSE. */
    private void startSse() {
        // Drop the RabbitMQ client, then bring SSE up unless it already runs.
        stopRabbitMqLocked();
        // Does not restart a running SSE client, so repeated rvmInit replies leave the existing
        // connection untouched.
        if (SseMessageThrHandler.getInstance().isSseRunning()) {
            return;
        }
        LogHandler.i(TAG + " using the SSE downlink");
        SseMessageThrHandler.getInstance().initSseClient();
    }

    /**
     * The caller must hold lock.
     */
    private void stopRabbitMqLocked() {
        if (rabbitMqClient != null) {
            rabbitMqClient.close();
            rabbitMqClient = null;
        }
    }
}
