package com.torlarex.portal.identity;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.LongSupplier;

/**
 * Server-anchored time.
 *
 * The {@code Date} header of a server response is recorded, then extrapolated with a monotonic
 * clock, which a wall-clock change cannot move.
 *
 * Until the first sync {@link #nowMillis()} falls back to the wall clock.
 */
public final class ServerClock {

    private final LongSupplier wallMillis;
    private final LongSupplier elapsedMillis;

    private long serverMillisAtSync;
    private long elapsedAtSync;
    private boolean synced;
    private long offsetMillis;

    /**
     * @param wallMillis    the device wall clock, in epoch milliseconds
     * @param elapsedMillis a monotonic clock that ignores wall-clock adjustments
     */
    public ServerClock(LongSupplier wallMillis, LongSupplier elapsedMillis) {
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
    }

    /** Server-anchored "now" in epoch milliseconds; the wall clock if never synced. */
    public synchronized long nowMillis() {
        // Before the first sync, JWT iat and exp follow the device clock, whatever its error.
        if (!synced) return wallMillis.getAsLong();
        return serverMillisAtSync + (elapsedMillis.getAsLong() - elapsedAtSync);
    }

    /** Server-anchored "now" in epoch seconds, the unit every JWT claim uses. */
    public long nowSeconds() {
        return nowMillis() / 1000;
    }

    /**
     * Record an HTTP {@code Date} header (RFC 1123). A null, empty, or unparseable value is
     * ignored, so callers can feed every response header through without checking.
     */
    public synchronized void observe(String dateHeader) {
        if (dateHeader == null || dateHeader.isEmpty()) return;
        long serverMillis;
        try {
            serverMillis = ZonedDateTime.parse(dateHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant()
                    .toEpochMilli();
        } catch (RuntimeException e) {
            return; // unparseable: keep the previous sync
        }
        // A later Date header replaces the earlier anchor entirely; the two are not averaged. The
        // header has one-second resolution, so the anchor can be off by up to a second.
        serverMillisAtSync = serverMillis;
        elapsedAtSync = elapsedMillis.getAsLong();
        // offsetMillis is only reported and never used by nowMillis(). With a server at 10 000 ms
        // and the wall clock at 9 000 ms, it records +1000.
        offsetMillis = serverMillis - wallMillis.getAsLong();
        synced = true;
    }

    /** Whether a server sync has happened yet. */
    public synchronized boolean isSynced() {
        return synced;
    }

    /** Measured drift: positive means the wall clock runs behind the server. Zero before sync. */
    public synchronized long offsetMillis() {
        return offsetMillis;
    }
}
