package com.torlarex.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Publishes the machine's live readings — photo eyes, weight and last barcode,
 * faults and compactor current — to the most recent watcher for as long as it
 * keeps asking.
 *
 * <p>Feeding starts on a message from a watcher and stops once that watcher has
 * been quiet for {@link #WATCH_MILLIS}.
 */
final class LiveDataMirror implements Consumer<Event> {

    interface Source {
        boolean[] eyes();
        Integer compactorCurrent();
        int weightGrams();
        List<String> faults();
    }

    /** Carries one JSON document to one watcher; {@code false} when it was not published. */
    interface Publisher {
        boolean publish(String backendKey, String attribute, String json);
    }

    /**
     * The tick period in milliseconds; documents are checked once a second.
     */
    static final long TICK_MILLIS = 1000L;

    /** How long a watcher may go quiet before the mirror stops feeding it. */
    static final long WATCH_MILLIS = 60000L;

    private final Source source;
    private final Publisher publisher;
    private final LongSupplier clock;
    private final ScheduledExecutorService ticker;
    private final Consumer<String> log;

    /**
     * Guarded by this; the ticker reads it only inside synchronized.
     */
    private String watcher;
    private long watchedUntil;
    private ScheduledFuture<?> ticking;

    /** Written on the bus thread, read by the ticker. */
    private volatile String lastBarcode;

    /**
     * The last document each attribute sent, touched only on the ticker thread; null makes it go
     * out again on the next tick.
     */
    private String sentEyes;
    private String sentWeight;
    private String sentFaults;

    LiveDataMirror(Source source, Publisher publisher, LongSupplier clock,
                   ScheduledExecutorService ticker, Consumer<String> log) {
        this.source = source;
        this.publisher = publisher;
        this.clock = clock;
        this.ticker = ticker;
        this.log = log;
    }

    /**
     * A message arrived from a watcher. Only the most recent watcher is fed. A new or
     * lapsed watcher, or a {@code RESEND}, makes every document go out again.
     */
    synchronized void handle(String from, MachineCommand command) {
        // A watcher whose time ran out counts as new even when it is the same one, so it gets
        // every document again.
        boolean changedWatcher = watcher == null || !watcher.equals(from)
                || clock.getAsLong() > watchedUntil;
        watcher = from;
        // Every message from the watcher pushes the deadline 60 s further on.
        watchedUntil = clock.getAsLong() + WATCH_MILLIS;
        if (changedWatcher || "RESEND".equals(command.param("live"))) {
            if (changedWatcher) {
                log.accept("[LiveDataMirror.handle] " + from + " watches the machine live");
            }
            forget();
        }
        // Without a ticker the watcher is recorded but nothing is published.
        if (ticker == null) return;
        // At most one schedule runs; a new one starts after the previous was cancelled by a lapsed
        // watcher.
        if (ticking == null || ticking.isDone()) {
            ticking = ticker.scheduleWithFixedDelay(this::tickQuietly, 0L, TICK_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void accept(Event event) {
        if (event instanceof InputEvent.BarcodeScanned) {
            lastBarcode = ((InputEvent.BarcodeScanned) event).barcode;
        }
    }

    private void tickQuietly() {
        try {
            tick();
        } catch (RuntimeException e) {
            log.accept("[LiveDataMirror.tick] " + e);
        }
    }

    /** Reads the machine once and publishes each document that changed since it was last sent. */
    void tick() {
        String to;
        synchronized (this) {
            // The watcher is read under the lock, but publishing happens outside it so a slow
            // publish never blocks handle.
            if (watcher == null) return;
            if (clock.getAsLong() > watchedUntil) {
                log.accept("[LiveDataMirror.tick] " + watcher + " stopped watching");
                watcher = null;
                if (ticking != null) ticking.cancel(false);
                ticking = null;
                return;
            }
            to = watcher;
        }

        String eyes = eyes(source.eyes()).toString();
        // The sent value moves on only when publishing succeeded, so a failed document is tried
        // again on the next tick.
        if (!eyes.equals(sentEyes) && publisher.publish(to, "lightEyeStatus", eyes)) {
            sentEyes = eyes;
        }

        String weight = weight(source.weightGrams(), lastBarcode).toString();
        if (!weight.equals(sentWeight)
                && publisher.publish(to, "weightAndBarcode", weight)) {
            sentWeight = weight;
        }

        List<String> faults = source.faults();
        // Faults are compared by their list text, because the document itself holds the time and
        // would differ on every tick.
        String digest = String.valueOf(faults);
        if (!digest.equals(sentFaults)
                && publisher.publish(to, "ErrorMessage",
                        errors(faults, clock.getAsLong()).toString())) {
            sentFaults = digest;
        }

        // The current is sent on every tick, changed or not.
        Integer compactorCurrent = source.compactorCurrent();
        if (compactorCurrent != null) {
            publisher.publish(to, "current", current(compactorCurrent).toString());
        }
    }

    private synchronized void forget() {
        sentEyes = null;
        sentWeight = null;
        sentFaults = null;
    }

    // --- Document builders ---

    /** The first four eyes as 1 (blocked) or 0, highest index first. */
    static JsonObject eyes(boolean[] lights) {
        JsonArray sensor = new JsonArray();
        // Example: eyes {true, false, false, true} give [1, 0, 0, 1]; a missing eye or a null
        // array gives 0.
        for (int i = 3; i >= 0; i--) {
            boolean blocked = lights != null && lights.length > i && lights[i];
            sensor.add(blocked ? 1 : 0);
        }
        JsonObject body = new JsonObject();
        body.add("lightEyeSensor", sensor);
        return body;
    }

    /** The weight in grams, with the last scanned barcode when there is one. */
    static JsonObject weight(int grams, String lastBarcode) {
        JsonObject body = new JsonObject();
        body.addProperty("weight", grams);
        if (lastBarcode != null) body.addProperty("barcode", lastBarcode);
        return body;
    }

    /** Each fault as a message with the given trigger time. */
    static JsonObject errors(List<String> faults, long atMillis) {
        JsonArray list = new JsonArray();
        // A null list gives an empty errorList; a null fault gives an empty message.
        for (String fault : faults == null ? new ArrayList<String>() : faults) {
            JsonObject row = new JsonObject();
            row.addProperty("message", fault != null ? fault : "");
            // Every row gets the same time, the moment it was published, not when the fault began.
            row.addProperty("triggerTime", atMillis);
            list.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("errorList", list);
        return body;
    }

    static JsonObject current(int raw) {
        JsonObject body = new JsonObject();
        body.addProperty("current", raw);
        return body;
    }
}
