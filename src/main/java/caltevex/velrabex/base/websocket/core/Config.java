/*
 * Immutable settings for RxWebSocket, made only through Builder: the OkHttpClient that opens
 * sockets, whether and under which tag to log, and the wait in milliseconds before a reconnect.
 */
package caltevex.velrabex.base.websocket.core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Settings of {@link RxWebSocket}: the OkHttp client, logging, and the pause before a reconnect.
 */
public class Config {
    final OkHttpClient client;
    final boolean showLog;
    final String logTag;
    final long reconnectIntervalMillis;

    private Config(Builder builder) {
        client = builder.client;
        showLog = builder.showLog;
        logTag = builder.logTag;
        reconnectIntervalMillis = builder.reconnectIntervalMillis;
    }

    public static class Builder {
        /**
         * Defaults: a fresh OkHttpClient, logging off under the tag RxWebSocket, and a one-second
         * reconnect wait.
         */
        private OkHttpClient client = new OkHttpClient();
        private boolean showLog;
        private String logTag = "RxWebSocket";
        private long reconnectIntervalMillis = 1000;

        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder setShowLog(boolean showLog, String logTag) {
            this.showLog = showLog;
            this.logTag = logTag;
            return this;
        }

        public Builder setReconnectInterval(long interval, TimeUnit unit) {
            // Stored in milliseconds, so a finer interval truncates, e.g. 500 microseconds becomes
            // 0.
            this.reconnectIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
