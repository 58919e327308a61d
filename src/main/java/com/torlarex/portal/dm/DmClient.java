package com.torlarex.portal.dm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.portal.identity.HttpTransport;
import com.torlarex.portal.identity.MachineApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The backend DM calls on the machine-api v1 side.
 *
 * <p>The reserve body is {@code { code, depositId, machineTime }}; a 200
 * answer carries the outcome in {@code result}, any other code is an error.
 *
 * <p>The latency of answered reserve calls is measured here, and the p95 over
 * the last window is offered in {@link #stats()}.
 */
public final class DmClient {

    /**
     * CommitQueue also uses RELEASE, to deliver queued release requests.
     */
    static final String RESERVE = "/api/v1/machine/dm/reserve";
    static final String RELEASE = "/api/v1/machine/dm/release";
    // Offline manifest, fetched on demand.
    static final String MANIFEST = "/api/v1/machine/dm/offline/manifest";

    private static final Gson GSON = new Gson();
    // The p95 is read from this many recent samples, not from all time.
    private static final int LATENCY_WINDOW = 100;

    /** One call's outcome: either the backend's answer, or the error of a failed call. */
    public static final class Call {
        /** The parsed answer, null when there is no readable answer. */
        public final DmAnswer answer;
        /** The HTTP code; 0 without identity, -1 on a network error. */
        public final int httpCode;
        /** The error code/reason of a failed call, for the log/Diagnostics. */
        public final String error;
        public final long latencyMillis;

        Call(DmAnswer answer, int httpCode, String error, long latencyMillis) {
            this.answer = answer;
            this.httpCode = httpCode;
            this.error = error;
            this.latencyMillis = latencyMillis;
        }

        /** Did the backend give a readable answer (answer is non-null). */
        public boolean answered() {
            return answer != null;
        }

        @Override
        public String toString() {
            return answer != null
                    ? answer.result + (answer.reason != null ? " " + answer.reason : "")
                    : "HTTP " + httpCode + (error != null ? " " + error : "");
        }
    }

    /** The publicly shown snapshot of the latency counters, Diagnostics. */
    public static final class Stats {
        public long lastLatencyMillis;
        public String lastCall;
        public long lastAtMillis;
        /** The p95 over the last window; -1 while there are no samples. */
        public long p95Millis = -1;
        /** Measured calls in the window (answered ones only). */
        public int samples;
    }

    private final Supplier<MachineApi> api;
    private final ExecutorService calls;
    private final Supplier<String> machineTime;
    private final LongSupplier wallMillis;   // time of the last call
    private final LongSupplier elapsedMillis; // latency measurement
    /** Run on a 409 answer; may be null. */
    private final Runnable onModeMismatch;
    private final Consumer<String> log;

    // Circular buffer of the latencies of the last LATENCY_WINDOW measured calls.
    private final long[] latencies = new long[LATENCY_WINDOW];
    private int latencyCount;
    private int latencyNext;
    private volatile long lastLatencyMillis;
    private volatile String lastCall;
    private volatile long lastAtMillis;

    public DmClient(Supplier<MachineApi> api, ExecutorService calls,
                    Supplier<String> machineTime,
                    LongSupplier wallMillis, LongSupplier elapsedMillis,
                    Runnable onModeMismatch, Consumer<String> log) {
        this.api = api;
        this.calls = calls;
        this.machineTime = machineTime;
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.onModeMismatch = onModeMismatch;
        this.log = log;
    }

    /**
     * Reserves a code for a deposit. The future completes on the calls
     * executor: the caller must post any UI continuation to the main thread.
     */
    public CompletableFuture<Call> reserve(String code, String depositId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("depositId", depositId);
        body.put("machineTime", machineTime.get());
        // The body and its machineTime are built on the calling thread, so the timestamp is the
        // moment of the request, not of the executor picking it up.
        return CompletableFuture.supplyAsync(() -> post("reserve", RESERVE, body, true), calls);
    }

    /**
     * Fetches the offline manifest. Does not enter the latency window.
     *
     * @return the manifest JSON object; null if there is no identity.
     */
    public JsonObject manifest() throws IOException {
        MachineApi a = api.get();
        if (a == null) return null;
        HttpTransport.Response response = a.get(MANIFEST);
        // Unlike post(), any non-200 answer is thrown as an IOException here rather than returned
        // as a Call.
        if (response.code != 200) {
            throw new IOException("manifest HTTP " + response.code + " " + shorten(response.body));
        }
        try {
            return new JsonParser().parse(response.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("manifest not JSON: " + e.getMessage(), e);
        }
    }

    /** The latency snapshot for Diagnostics. */
    public synchronized Stats stats() {
        Stats s = new Stats();
        s.lastCall = lastCall;
        s.lastAtMillis = lastAtMillis;
        s.lastLatencyMillis = lastLatencyMillis;
        s.samples = latencyCount;
        if (latencyCount > 0) {
            // Until the buffer is full the first latencyCount slots hold all samples; after that
            // it holds all 100, so copying that prefix is exact either way.
            long[] snapshot = Arrays.copyOf(latencies, latencyCount);
            Arrays.sort(snapshot);
            // Nearest-rank p95: with 100 samples the index is ceil(95)-1 = 94; with 1 sample it is
            // 0.
            int index = (int) Math.ceil(0.95 * latencyCount) - 1;
            s.p95Millis = snapshot[Math.max(0, index)];
        }
        return s;
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /** One POST call, synchronously, on the calling thread. {@code countLatency}:
     *  an answered call goes into the latency measurement. */
    private Call post(String what, String path, Map<String, Object> body, boolean countLatency) {
        MachineApi a = api.get();
        if (a == null) {
            // Code 0 means no request was made; such a call never enters the latency window.
            return record(what, new Call(null, 0, "identity not approved", 0), false);
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        long start = elapsedMillis.getAsLong();
        Call call;
        try {
            HttpTransport.Response response = a.post(path, bytes, false);
            // Latency covers only the transport call, not the parsing below.
            long latency = elapsedMillis.getAsLong() - start;
            if (response.code == 200) {
                DmAnswer answer = null;
                try {
                    answer = GSON.fromJson(response.body, DmAnswer.class);
                } catch (RuntimeException parseError) {
                    // unreadable 200: a result-less answer, handled as an error
                }
                // A 200 without a result is treated as not answered, so it is logged as a failure
                // and kept out of the latency window.
                if (answer == null || answer.result == null) {
                    call = new Call(null, 200, "unreadable answer", latency);
                } else {
                    call = new Call(answer, 200, null, latency);
                }
            } else {
                // Non-200 answers are errors; a 409 is also reported to onModeMismatch.
                call = new Call(null, response.code, errorCode(response.body), latency);
                // The 409 callback runs on the calls executor thread.
                if (response.code == 409 && onModeMismatch != null) {
                    onModeMismatch.run();
                }
            }
        } catch (IOException e) {
            call = new Call(null, -1, e.toString(), elapsedMillis.getAsLong() - start);
        }
        // Only calls with a readable answer are timed; timeouts and error codes would skew the
        // p95.
        return record(what, call, countLatency && call.answered());
    }

    private synchronized Call record(String what, Call call, boolean countLatency) {
        lastCall = what + " " + call;
        lastAtMillis = wallMillis.getAsLong();
        lastLatencyMillis = call.latencyMillis;
        if (countLatency) {
            latencies[latencyNext] = call.latencyMillis;
            // Overwrites the oldest sample once LATENCY_WINDOW is reached; latencyCount stops at
            // 100.
            latencyNext = (latencyNext + 1) % LATENCY_WINDOW;
            latencyCount = Math.min(latencyCount + 1, LATENCY_WINDOW);
        }
        if (!call.answered()) {
            log.accept("[DmClient.record] " + what + " failed: " + call
                    + " (" + call.latencyMillis + " ms)");
        }
        return call;
    }

    /** The "code"/"error" field of the non-200 answer body, for the log. */
    static String errorCode(String body) {
        try {
            JsonObject o = new JsonParser()
                    .parse(body).getAsJsonObject();
            // "code" takes precedence over "error"; a body without either, or one that is not a
            // JSON object, is logged as its first 120 characters.
            if (o.has("code") && o.get("code").isJsonPrimitive()) return o.get("code").getAsString();
            if (o.has("error") && o.get("error").isJsonPrimitive()) return shorten(o.get("error").getAsString());
        } catch (RuntimeException ignored) {
            // not JSON: show it cut short
        }
        return shorten(body);
    }

    private static String shorten(String text) {
        if (text == null) return "";
        return text.length() > 120 ? text.substring(0, 120) + "…" : text;
    }
}
