package com.torlarex.data.init;

import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.function.Consumer;

import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * Data-side adapter over the local barcode database, for the startup preparation. Counts the
 * entries in the local barcode database, and reports the {@value #PARAMETER} parameter:
 * true when the machine knows enough articles, false when the database is empty, looks
 * suspiciously small or cannot be read. Any other parameter is reported as not verified. The count
 * runs on its own thread, so the read never holds up its caller.
 */
public final class DatabaseInitAdapter implements HardwarePort {

    /** The parameter this adapter owns. */
    private static final String PARAMETER = "barcodeDatabase";

    /** Fewer than this many entries looks wrong, not merely small. */
    private static final long SUSPICIOUSLY_SMALL = 10;

    private final Consumer<Event> events;

    public DatabaseInitAdapter(Consumer<Event> events) {
        this.events = events;
    }

    @Override
    public void read(String parameter) {
        if (!PARAMETER.equals(parameter)) {
            // An unknown parameter is answered at once on the caller's thread, unlike the owned
            // one.
            report(parameter, false, "not verified - the database adapter does not own this parameter");
            return;
        }
        // A new thread per call, so repeated reads can run counts in parallel, and the result
        // always arrives later through the event sink, never on the calling thread.
        new Thread(() -> {
            boolean ok;
            String detail;
            try {
                long articles = DataSourceOperator.getInstance().countBarCodeInfoDao();
                // The threshold is inclusive: 9 entries fails as suspicious, 10 passes, and 0 gets
                // its own "empty" detail.
                ok = articles >= SUSPICIOUSLY_SMALL;
                detail = articles == 0 ? "empty - the machine knows no articles"
                        : !ok ? "only " + articles + " articles - the list looks wrong"
                        : articles + " articles";
            } catch (Throwable t) {
                // A read failure is reported as a failed check, not thrown.
                ok = false;
                detail = "database not readable: " + t;
            }
            // Exactly one report per owned read, success or failure, so a waiting caller always
            // gets an answer.
            report(PARAMETER, ok, detail);
        }, "barcode-db-init-check").start();
    }

    private void report(String name, boolean ok, String detail) {
        events.accept(new HardwareEvent.ParameterReported(name, ok, detail));
    }
}
