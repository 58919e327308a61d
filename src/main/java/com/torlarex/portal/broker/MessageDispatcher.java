package com.torlarex.portal.broker;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Pushed messages → verdicts. Every parsable message is acked: handled,
 * duplicate, unhandled or failed. Unhandled names are logged once per name.
 * Only unparsable messages are rejected.
 *
 * <p>Messages with a key are deduplicated on it, except the events in
 * {@link #SEQ_EVENTS}.
 */
public final class MessageDispatcher {

    /** Events that are never deduplicated by key. */
    static final Set<String> SEQ_EVENTS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("DM_BLOCKS", "DM_ADDS")));

    public enum Verdict {
        /** Handled, duplicate, failed or ignorable — ACK. */
        ACK,
        /** Unparsable — drop (requeue=false). */
        REJECT
    }

    /** One event's handler. A throw is logged and the message acked all the
     * same, without remembering its key. */
    public interface Handler {
        void handle(MachineMessage message) throws Exception;
    }

    public static final class Stats {
        /** Messages received today (duplicates included). */
        public long messagesToday;
        /** Skipped as duplicates. */
        public long duplicates;
        public long rejected;
        /** Handler threw (message acked). */
        public long failed;
        /** No handler (acked and ignored). */
        public long unhandled;
        /** Name of the last message. */
        public String lastName;
        public long lastAtMillis;
    }

    private final SeenMessages seen;
    private final LongSupplier wallMillis;
    private final Consumer<String> log;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Set<String> reportedUnhandled = ConcurrentHashMap.newKeySet();
    private final Stats stats = new Stats();
    /**
     * Long.MIN_VALUE matches no real day, so the first count or snapshot starts a fresh day.
     */
    private long statsDay = Long.MIN_VALUE;

    public MessageDispatcher(SeenMessages seen, LongSupplier wallMillis, Consumer<String> log) {
        this.seen = seen;
        this.wallMillis = wallMillis;
        this.log = log;
    }

    /** Register the handler for one event name (call before messages flow). */
    public void on(String eventName, Handler handler) {
        handlers.put(eventName, handler);
    }

    /** Register a handler for one COMMAND code — dispatch key
     * {@code COMMAND:<code>}. */
    public void onCommand(String command, Handler handler) {
        handlers.put("COMMAND:" + command, handler);
    }

    /** Dispatch one push. Returns the verdict to ack with. */
    public Verdict dispatch(byte[] body, String headerEvent, String messageId) {
        MachineMessage message = MachineMessage.parse(body, headerEvent, messageId);
        if (message == null) {
            synchronized (this) {
                count(null).rejected++;
            }
            log.accept("[MessageDispatcher.dispatch] unparsable message rejected: " + preview(body));
            return Verdict.REJECT;
        }
        // SEQ_EVENTS are handled every time even with a repeated key.
        boolean dedupable = message.key != null && !SEQ_EVENTS.contains(message.event);
        // The check and the later remember are separate steps, so two concurrent copies of one key
        // can both be handled.
        if (dedupable && seen.contains(message.key)) {
            synchronized (this) {
                count(message).duplicates++;
            }
            log.accept("[MessageDispatcher.dispatch] duplicate " + message.name()
                    + " id=" + message.key + " — handled before, skipped");
            return Verdict.ACK;
        }
        Handler handler = handlers.get(message.name());
        /* A COMMAND with no specific handler falls back to the handler for its
         * event; specific names win. */
        if (handler == null && message.command != null) {
            // COMMAND:X with no own handler falls back to the COMMAND handler; name() stays
            // COMMAND:X for logs and stats.
            handler = handlers.get(message.event);
        }
        if (handler == null) {
            synchronized (this) {
                count(message).unhandled++;
            }
            // The set keeps each unhandled name once, so only its first occurrence is logged.
            if (reportedUnhandled.add(message.name())) {
                log.accept("[MessageDispatcher.dispatch] " + message.name() + " id=" + message.key
                        + " — no handler in this version, acked and ignored (said once per name)");
            }
            if (dedupable) {
                // Unhandled messages are remembered too, so a redelivery counts as a duplicate.
                seen.remember(message.key);
            }
            return Verdict.ACK;
        }
        try {
            handler.handle(message);
        } catch (Exception e) {
            synchronized (this) {
                count(message).failed++;
            }
            log.accept("[MessageDispatcher.dispatch] " + message.name() + " id=" + message.key
                    + " failed: " + e + " (acked all the same)");
            /* Acked all the same; the key is not remembered, so the message is
             * not counted as handled. */
            return Verdict.ACK;
        }
        if (dedupable) {
            seen.remember(message.key);
        }
        synchronized (this) {
            // Called only for its counting side effect; a handled message bumps no extra counter.
            count(message);
        }
        log.accept("[MessageDispatcher.dispatch] handled " + message.name() + " id=" + message.key);
        return Verdict.ACK;
    }

    /** Snapshot; the daily count rolls over at local midnight. */
    public synchronized Stats stats() {
        rollDay();
        Stats copy = new Stats();
        copy.messagesToday = stats.messagesToday;
        copy.duplicates = stats.duplicates;
        copy.rejected = stats.rejected;
        copy.failed = stats.failed;
        copy.unhandled = stats.unhandled;
        copy.lastName = stats.lastName;
        copy.lastAtMillis = stats.lastAtMillis;
        return copy;
    }

    private synchronized Stats count(MachineMessage message) {
        // The only the day count resets at midnight; the other counters run since start.
        rollDay();
        stats.messagesToday++;
        stats.lastName = message == null ? "(unparsable)" : message.name();
        stats.lastAtMillis = wallMillis.getAsLong();
        return stats;
    }

    private void rollDay() {
        long now = wallMillis.getAsLong();
        // Shifting by the zone offset makes the division land on local calendar days: UTC+2 at
        // 23:00 UTC is already the next local day.
        long day = (now + TimeZone.getDefault().getOffset(now)) / 86_400_000L;
        if (day != statsDay) {
            statsDay = day;
            stats.messagesToday = 0;
        }
    }

    private static String preview(byte[] body) {
        if (body == null) {
            return "(null)";
        }
        String text = new String(body, StandardCharsets.UTF_8);
        // Long bodies are cut to 200 chars so one bad message cannot flood the log.
        return text.length() > 200 ? text.substring(0, 200) + "…" : text;
    }
}
