package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.ContainerReport;
import com.torlarex.backend.api.TransactionReport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * The transactions that have not finished, on disk — the answer to a power cut mid-drop.
 *
 * <h3>Saving does not block on disk</h3>
 * <p>{@link #save} snapshots the record and hands the write to the writer executor, and
 * {@link #remove} queues the delete behind it, so on a single-threaded writer a save can never land
 * <em>after</em> the delete it is older than. A caller that must be sure a record reached the disk
 * calls {@link #saveNow} on its own thread.
 *
 * <p>Each file is named for the {@linkplain Record#transactionId transaction's id}.
 */
public final class OpenTransactions {

    private static final String SUFFIX = ".json";
    private static final Gson GSON = new Gson();

    private final File dir;
    private final Executor writer;
    private final Consumer<String> log;

    public OpenTransactions(File dir, Executor writer, Consumer<String> log) {
        this.dir = dir;
        this.writer = writer;
        this.log = log;
        // Failing here means a machine that cannot keep open transactions refuses to start,
        // instead of losing them at the first save.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cannot create " + dir);
    }

    // -- write -------------------------------------------------------------------------------

    /** Snapshots now, writes later, never blocks.                                               */
    public void save(Record record) {
        // The copy and the JSON are made on the caller's thread, so changes after save() returns
        // never reach this write.
        Record snapshot = record.copy();
        String json = GSON.toJson(snapshot);
        // A transaction's records share one file, and each write replaces it whole, so the last
        // save queued wins.
        writer.execute(() -> write(snapshot.transactionId, json));
    }

    /** Writes on the calling thread, and returns once the bytes are synced or the failure is logged. */
    public void saveNow(Record record) {
        // No copy is needed: the record is serialised and written on this thread before the method
        // returns.
        write(record.transactionId, GSON.toJson(record));
    }

    /** Queued, behind any write still in flight.                                                  */
    public void remove(String transactionId) {
        // Queued on the same writer as save(), so on a single-threaded writer a delete always
        // follows the saves queued before it.
        writer.execute(() -> delete(transactionId));
    }

    /** Deletes on the calling thread.                                                              */
    public void removeNow(String transactionId) {
        delete(transactionId);
    }

    /**
     * Waits, <b>deliberately</b>, for the writes queued so far.
     *
     * <p>Relies on the writer running tasks in the order they were submitted, so everything queued
     * earlier lands before this returns {@code true}.
     *
     * @return {@code false} when the queue had not drained within {@code deadlineMs}, or the wait was
     *         interrupted. Never throws.
     */
    public boolean flush(long deadlineMs) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The latch is counted down only when the writer reaches it, after every task queued
        // before it.
        writer.execute(done::countDown);
        try {
            return done.await(deadlineMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // -- read --------------------------------------------------------------------------------

    /** Oldest first.                                                                              */
    public List<Record> load() {
        List<Record> records = new ArrayList<Record>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(SUFFIX));
        if (files == null) return records;
        for (File f : files) {
            Record record;
            try { record = GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Record.class); }
            catch (IOException | RuntimeException e) { record = null; log.accept("[OpenTransactions.load] " + f + " unreadable: " + e); }
            // An empty or missing id would give every such record the same filename, so it is not
            // loaded.
            if (record == null || record.transactionId == null || record.transactionId.isEmpty()) {
                // Set it aside rather than deleting it — a human may still want to look — so it is
                // not read again on the next load.
                if (!f.renameTo(new File(dir, f.getName() + ".bad")))
                    log.accept("[OpenTransactions.load] could not set aside " + f);
                continue;
            }
            // JSON from older writes may have no containers; returned() and report() iterate it
            // and need a list.
            if (record.containers == null) record.containers = new ArrayList<ContainerReport>();
            records.add(record);
        }
        // Sorted by startedAt, not filename, since filenames follow the id.
        Collections.sort(records, (a, b) -> Long.compare(a.startedAt, b.startedAt));
        return records;
    }

    // -- internals ---------------------------------------------------------------------------

    /** Where a record lives. The filename is the id and nothing else.                           */
    private File fileFor(String transactionId) {
        // The id is not trusted to be a filename: anything but letters, digits, '.', '_' and '-'
        // becomes '_', so it cannot point outside this directory.
        return new File(dir, transactionId.replaceAll("[^A-Za-z0-9._-]", "_") + SUFFIX);
    }

    private void write(String transactionId, String json) {
        File target = fileFor(transactionId);
        File tmp = new File(dir, target.getName() + ".tmp");
        try {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                // Written to a .tmp file first, so a crash mid-write leaves the earlier record
                // intact.
                out.write(json.getBytes(StandardCharsets.UTF_8));
                // fsync, not flush: the record must survive a power cut.
                out.getFD().sync();
            }
            // The atomic move means a reader sees either the old record or the new one, never a
            // half-written file.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            // Losing a record is bad; killing the thread that would have written the NEXT one is
            // worse. Say what was lost and carry on.
            log.accept("[OpenTransactions.write] could not keep " + transactionId + ": " + e);
        }
    }

    private void delete(String transactionId) {
        File f = fileFor(transactionId);
        // A missing file is not an error: remove() may follow a transaction that was never saved.
        if (f.exists() && !f.delete()) log.accept("[OpenTransactions.delete] could not delete " + f);
    }

    // -- shape -------------------------------------------------------------------------------

    /** Everything needed to rebuild the transaction's report after a restart. */
    public static final class Record {
        public String transactionId;
        public String voucherId;
        public long   startedAt;

        // Zero until the transaction has ended.
        public long   endedAt;

        public int    bottles;
        public int    cans;
        public double bottleAmount;
        public double canAmount;

        /** The sum paid out for this transaction. */
        public double payoutAmount;

        /** How the payout was made. */
        public String payout;

        /** Whether money has been booked for this record. */
        public boolean booked;

        /** Whether the receipt has been printed. */
        public boolean printed;

        /**
         * Initialised so a record built in code is never null here; load() and copy() restore the
         * list after parsing.
         */
        public List<ContainerReport> containers = new ArrayList<ContainerReport>();

        public int returned() {
            int n = 0;
            // A container counts as returned when it was not accepted.
            for (ContainerReport c : containers) if (!c.accepted) n++;
            return n;
        }

        /**
         * Counts only the bottles and cans fields, not containers.
         */
        public int accepted() { return bottles + cans; }

        public TransactionReport report(TransactionReport.Payout payout, double payoutAmount, long now) {
            // A transaction that has not ended is reported as ending now.
            long end = endedAt == 0 ? now : endedAt;
            return new TransactionReport(transactionId, startedAt, end,
                    payout, voucherId, payoutAmount, bottles, cans, returned(), containers);
        }

        /** A private copy, for the writer, so a later mutation cannot race the serialiser.        */
        Record copy() {
            // A deep copy through JSON, so containers are duplicated along with the scalar fields.
            Record c = GSON.fromJson(GSON.toJson(this), Record.class);
            if (c.containers == null) c.containers = new ArrayList<ContainerReport>();
            return c;
        }

        @Override public String toString() {
            return "OpenTransaction[" + transactionId + ", " + bottles + " bottle(s), " + cans
                    + " can(s), " + (bottleAmount + canAmount) + ", voucher " + voucherId
                    + ", payout " + payout + (booked ? ", booked" : "") + (printed ? ", printed" : "") + "]";
        }
    }
}
