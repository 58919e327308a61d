package com.caltevex.velrabex.handler.thirdpary;

import android.os.SystemClock;

import com.torlarex.data.log.DataLog;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * A reconnecting Server-Sent-Events client built on OkHttp streaming.
 * <p>
 * The SSE wire format is parsed here: events terminate on a blank line,
 * {@code event:} carries the type, {@code data:} carries the payload.
 * Reconnect is <b>unconditional</b> and fires with a fixed delay no matter
 * what error surfaced.
 */
public class ReconnectingSseClient {

    /**
     * Period of the watchdog tick used by the public constructors; with the 15s heartbeat timeout,
     * a silent stream is cancelled between 15s and about 20s after its last line.
     */
    private static final long WATCHDOG_INTERVAL_MS = 5000L;

    private final String url;
    private final Supplier<String> tokenSupplier;
    private final SseListener listener;
    private final OkHttpClient httpClient;
    private volatile ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final long heartbeatCheckIntervalMs;
    private Call call;

    private volatile boolean closed = false;
    private volatile boolean connected = false;
    private volatile long reconnectDelayMs = 1000L;

    // Heartbeat watchdog: track last-line-received time and force-cancel the
    // stream if the server has been silent too long, so a dead socket doesn't
    // leave `connected` stuck at true.
    private final LongSupplier clock;                 // monotonic time source (ms)
    private volatile long lastDataAtMs = 0L;
    private volatile long heartbeatTimeoutMs = 15000L; // 15s
    private volatile boolean connecting = false;       // connect issued, no response yet
    private volatile long connectStartedAtMs = 0L;
    // If no response arrives within this window after a connect attempt,
    // the attempt is treated as hung and cancelled to retry.
    private volatile long responseTimeoutMs = 20000L;
    /**
     * Incremented both when an attempt starts and when one is abandoned, so every callback
     * compares its captured id against this and drops itself once superseded.
     */
    private volatile int attempt = 0;                  // id of the current attempt; stale callbacks are ignored

    /**
     * Tokenless variant. {@link #ReconnectingSseClient(String, Supplier, SseListener)}
     * reads the latest token at every connect.
     */
    public ReconnectingSseClient(String url, SseListener listener) {
        this(url, null, listener);
    }

    public ReconnectingSseClient(String url, Supplier<String> tokenSupplier, SseListener listener) {
        this(url, tokenSupplier, listener, WATCHDOG_INTERVAL_MS, () -> SystemClock.elapsedRealtime());
    }

    /** Ctor with injectable clock + watchdog interval. */
    ReconnectingSseClient(String url, Supplier<String> tokenSupplier, SseListener listener,
                          long heartbeatCheckIntervalMs, LongSupplier clock) {
        this.url = url;
        this.tokenSupplier = tokenSupplier;
        this.listener = listener;
        this.clock = clock;
        this.heartbeatCheckIntervalMs = heartbeatCheckIntervalMs;
        // Read and write timeouts are disabled: the stream is long-lived.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // The watchdog runs on the same single thread as reconnects, so a tick and a reconnect
        // never run at once; it stops when close() shuts the scheduler down, and connect() after
        // close() starts it again on a new scheduler.
        this.scheduler.scheduleAtFixedRate(
                this::checkHeartbeatWatchdog,
                heartbeatCheckIntervalMs, heartbeatCheckIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Read once per scheduled reconnect, so a change takes effect from the next retry; zero or
     * negative reconnects immediately.
     */
    public void setReconnectDelayMs(long delayMs) {
        this.reconnectDelayMs = delayMs;
    }

    public void setHeartbeatTimeoutMs(long heartbeatTimeoutMs) {
        this.heartbeatTimeoutMs = heartbeatTimeoutMs;
    }

    public void setResponseTimeoutMs(long responseTimeoutMs) {
        this.responseTimeoutMs = responseTimeoutMs;
    }

    private void checkHeartbeatWatchdog() {
        try {
            if (closed) return;
            long now = clock.getAsLong();
            if (connected) {
                // Measured against the time of the last line, including blank and comment lines,
                // so a server that sends keepalives is never treated as silent.
                long silenceMs = now - lastDataAtMs;
                if (silenceMs > heartbeatTimeoutMs) {
                    DataLog.get().i("[ReconnectingSseClient.checkHeartbeatWatchdog] no SSE data for "
                            + silenceMs + "ms (> " + heartbeatTimeoutMs
                            + "ms) — cancelling zombie stream to force reconnect");
                    abandonAttempt();
                }
                return;
            }
            // Not connected: if a response hasn't arrived within responseTimeoutMs
            // of the last connect attempt, the attempt hung. Cancel it and retry.
            if (connecting) {
                long waitingMs = now - connectStartedAtMs;
                if (waitingMs > responseTimeoutMs) {
                    DataLog.get().i("[ReconnectingSseClient.checkHeartbeatWatchdog] no response to connect attempt "
                            + attempt + " for " + waitingMs + "ms (> " + responseTimeoutMs
                            + "ms) — cancelling it to retry");
                    abandonAttempt();
                }
            }
        } catch (Throwable t) {
            // Defensive: scheduleAtFixedRate CANCELS all future runs if a
            // tick throws Throwable out. Without this catch, one stray
            // exception permanently leaves the client deaf to heartbeat
            // health checks.
            DataLog.get().i("[ReconnectingSseClient.checkHeartbeatWatchdog] watchdog error: " + t);
        }
    }

    /**
     * Give up on the in-flight attempt and schedule a retry. Bumps the attempt
     * id first so any late callback from the cancelled stream no-ops instead of
     * flipping {@code connected} or double-scheduling a reconnect.
     */
    private void abandonAttempt() {
        // Must come before cancel(): cancelling triggers onFailure or ends the read loop, and
        // those paths must already see a mismatched id or they would report close and schedule a
        // second reconnect.
        attempt++;
        connected = false;
        connecting = false;
        Call c = call;
        if (c != null) c.cancel();
        // The stale callback is now suppressed, so this method reports the close itself to keep
        // one onClosed per attempt.
        listener.onClosed();
        scheduleReconnect();
    }

    /** Open the connection. */
    public void connect() {
        // Clears a previous close; close() shut the scheduler down, so a new one is started with
        // its watchdog.
        if (scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(
                    this::checkHeartbeatWatchdog,
                    heartbeatCheckIntervalMs, heartbeatCheckIntervalMs, TimeUnit.MILLISECONDS);
        }
        closed = false;
        connectInternal();
    }

    private void connectInternal() {
        if (closed) return;
        // Captured per attempt; the callbacks below act only while this still equals attempt.
        final int myAttempt = ++attempt;
        connected = false;
        // Mark this connect attempt in flight and record when it started, so the
        // checkHeartbeatWatchdog tick can detect a hung attempt whose response
        // never arrives and abandon it after responseTimeoutMs.
        connecting = true;
        // Set before the call is enqueued so the watchdog never sees connecting=true with an old
        // start time.
        connectStartedAtMs = clock.getAsLong();
        DataLog.get().d("[ReconnectingSseClient.connectInternal] connect attempt " + myAttempt);

        Request.Builder req = new Request.Builder()
                .url(url)
                .addHeader("Accept", "text/event-stream");
        // Read the supplier at connect time so token rotations between
        // reconnects are picked up automatically. Null supplier / null or
        // empty result connects without a token header.
        String currentToken = tokenSupplier != null ? tokenSupplier.get() : null;
        if (currentToken != null && !currentToken.isEmpty()) {
            req.addHeader("App-Device-Token", currentToken);
        }
        Request request = req.build();

        call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (myAttempt != attempt) return; // stale (cancelled prior attempt)
                connected = false;
                connecting = false;
                // Checked after the flags are cleared so a closed client still ends in a
                // consistent not-connected state without reconnecting.
                if (closed) return;
                listener.onError(e);
                listener.onClosed();
                scheduleReconnect();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A superseded attempt must still close its response to release the connection.
                if (myAttempt != attempt) { response.close(); return; }
                connecting = false; // response headers received — attempt no longer hung
                if (!response.isSuccessful()) {
                    connected = false;
                    response.close();
                    listener.onError(new IOException("Unexpected code " + response.code()));
                    listener.onClosed();
                    scheduleReconnect();
                    return;
                }
                connected = true;
                // Seeds the heartbeat clock at open; without it the first tick would measure
                // silence from an old time and cancel a fresh stream.
                lastDataAtMs = clock.getAsLong();
                listener.onOpen();
                try {
                    BufferedSource source = response.body().source();
                    StringBuilder dataBuf = new StringBuilder();
                    String eventType = null;
                    String line;
                    // closed is checked only between lines; a blocked read is ended by cancel() in
                    // close(), which surfaces as an IOException.
                    while (!source.exhausted() && !closed) {
                        line = source.readUtf8Line();
                        if (line == null) break;
                        // Any line received pushes the watchdog forward,
                        // including heartbeats and keepalives.
                        lastDataAtMs = clock.getAsLong();
                        if (line.isEmpty()) {
                            // Blank line = end of event.
                            if (dataBuf.length() > 0) {
                                listener.onEvent(eventType, dataBuf.toString());
                                dataBuf.setLength(0);
                                eventType = null;
                            }
                        } else if (line.startsWith("event:")) {
                            eventType = line.substring("event:".length()).trim();
                        } else if (line.startsWith("data:")) {
                            // Multiple data lines join with newlines, e.g. "data: a" then "data:
                            // b" yields "a\nb"; each value is trimmed, so leading and trailing
                            // spaces in a payload are lost.
                            if (dataBuf.length() > 0) dataBuf.append("\n");
                            dataBuf.append(line.substring("data:".length()).trim());
                        }
                        // Comments (":..."), id:, retry: ignored.
                    }
                } catch (IOException e) {
                    if (!closed && myAttempt == attempt) listener.onError(e);
                } finally {
                    response.close();
                    // After abandonAttempt this is false, so the abandoner alone reports close and
                    // reschedules.
                    if (myAttempt == attempt) { // stale attempts were already superseded
                        connected = false;
                        listener.onClosed();
                        if (!closed) scheduleReconnect();
                    }
                }
            }
        });
    }

    private void scheduleReconnect() {
        if (closed) return;
        long delay = reconnectDelayMs;
        listener.onReconnecting(delay);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                // Connect attempts are isolated: any throw below (OkHttp
                // dispatcher rejection, listener exception) must not end the
                // reconnect chain. Always reschedule on the failure path.
                try {
                    // Drops pooled connections so the retry opens a fresh socket instead of
                    // reusing one that may be dead.
                    httpClient.connectionPool().evictAll();
                    connectInternal();
                } catch (Throwable t) {
                    DataLog.get().i("[ReconnectingSseClient.scheduleReconnect] connect attempt failed: " + t);
                    // Without this the watchdog would later treat the unlaunched attempt as hung
                    // and abandon it, adding a second reconnect chain.
                    connecting = false; // attempt never launched a call
                    scheduleReconnect();
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** Stop reconnecting + close the stream. Idempotent. */
    public void close() {
        closed = true;
        connected = false;
        connecting = false;
        if (call != null) call.cancel();
        // Cancels the pending watchdog and reconnect tasks; connect() starts a new scheduler.
        scheduler.shutdownNow();
    }

    public boolean isConnected() {
        return connected;
    }

    public interface SseListener {
        void onOpen();

        void onEvent(String type, String data);

        void onError(Throwable t);

        void onClosed();

        void onReconnecting(long delayMs);
    }
}
