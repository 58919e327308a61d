/*
 * Carries out a backend's upload commands on the machine. Each entry point starts its own named
 * thread, gathers a file or a list locally, then hands it to the sink of the backend that asked.
 * snapshot writes a timestamped JPEG into the snapshots directory, logs sends the app's hour log
 * or a filtered set of transaction logs, and listTransactions pushes the held reports. backend
 * resolves the source key to an active backend, and upload checks the session and whether the sink
 * accepts that file type; every failure is only logged and never thrown to the caller.
 */
package com.torlarex.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RequestedFileSink;
import com.torlarex.backend.api.TransactionListSink;
import com.torlarex.backend.api.TransactionReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * What a backend asks the machine to upload: a picture of the screen or from the camera, the
 * app's hour log or transaction logs, and the list of the transactions it holds. Each answer goes
 * to the backend that asked.
 */
final class RemoteUploads {

    /** Takes the pictures a snapshot command asks for. */
    interface Pictures {
        /**
         * snapshot passes its yyyyMMdd_HHmmss stamp as the caption; false means no picture was
         * taken, which snapshot logs and then skips the upload.
         */
        boolean screen(File target, String caption);

        /**
         * This call may wait, and an interrupt ends the snapshot thread without any upload.
         */
        boolean camera(File target, String caption) throws InterruptedException;
    }

    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final Pictures pictures;
    /**
     * Looked up by backend key and an optional day, and its result replaces the backend's whole
     * transaction list.
     */
    private final BiFunction<String, String, List<TransactionReport>> held;
    /**
     * Directory that receives snapshot pictures; it is created on the first snapshot that finds it
     * missing.
     */
    private final File snapshots;
    /**
     * Read again on every command, so the current directory is used; a null directory yields no
     * files.
     */
    private final Supplier<File> transactionDir;
    /**
     * Read on every hour-log command; a null file or one that is not a regular file is logged and
     * nothing is sent.
     */
    private final Supplier<File> appLog;
    /**
     * Epoch milliseconds used both for snapshot file names and as the upload timestamp.
     */
    private final LongSupplier clock;
    private final Consumer<String> log;

    /**
     * @param held the transactions held for a backend key on a day ({@code yyyyMMdd}, null for all)
     */
    RemoteUploads(Supplier<ActiveBackends> backends, Supplier<MachineSession> session, Pictures pictures,
            BiFunction<String, String, List<TransactionReport>> held, File snapshots,
            Supplier<File> transactionDir, Supplier<File> appLog, LongSupplier clock, Consumer<String> log) {
        this.backends = backends;
        this.session = session;
        this.pictures = pictures;
        this.held = held;
        this.snapshots = snapshots;
        this.transactionDir = transactionDir;
        this.appLog = appLog;
        this.clock = clock;
        this.log = log;
    }

    /** A picture of the screen ({@code what} SCREEN) or from the camera. */
    void snapshot(String source, MachineCommand command) {
        // The work runs on a new thread so the caller returns at once; the camera call may wait
        // and can be interrupted.
        new Thread(() -> {
            boolean screen = MachineCommand.SCREEN.equals(command.param(MachineCommand.WHAT));
            long now = clock.getAsLong();
            // SimpleDateFormat uses the default time zone; Locale.ROOT keeps the digits
            // locale-neutral in the file name.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date(now));
            // mkdirs is tried only when the directory is missing, and a failed creation ends the
            // snapshot.
            if (!snapshots.isDirectory() && !snapshots.mkdirs()) {
                log.accept("[RemoteUploads.snapshot] cannot create " + snapshots);
                return;
            }
            File target = new File(snapshots, (screen ? "screen_" : "camera_") + stamp + ".jpg");
            boolean taken;
            try {
                taken = screen ? pictures.screen(target, stamp) : pictures.camera(target, stamp);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption stays visible; no upload
                // follows.
                Thread.currentThread().interrupt();
                return;
            }
            if (!taken) {
                log.accept("[RemoteUploads.snapshot] no " + (screen ? "screen" : "camera") + " picture for " + source);
                return;
            }
            // Screen pictures go as SCREENSHOT and camera pictures as AI_CAMERA, with the capture
            // time as the timestamp and the command's request id as voucherId.
            upload(source, screen ? RequestedFileSink.SCREENSHOT : RequestedFileSink.AI_CAMERA, target, now,
                    command.param(MachineCommand.REQUEST_ID));
        }, "remote-snapshot").start();
    }

    /** The hour log, or transaction logs by name, by count (the newest) or by day. */
    void logs(String source, MachineCommand command) {
        new Thread(() -> {
            long now = clock.getAsLong();
            // An hour-log request sends only the app log and never reads the transaction
            // directory.
            if (MachineCommand.LOGS_HOUR.equals(command.param(MachineCommand.LOGS))) {
                File file = appLog.get();
                if (file != null && file.isFile()) {
                    upload(source, RequestedFileSink.HOUR_LOG, file, now, null);
                } else {
                    log.accept("[RemoteUploads.logs] no app log at " + file);
                }
                return;
            }
            // Each matching file is a separate upload, and all share the command's time; an empty
            // list sends nothing.
            for (File file : transactionLogs(command)) {
                upload(source, RequestedFileSink.TRANSACTION_LOG, file, now, null);
            }
        }, "remote-logs").start();
    }

    /** The transaction log files a command names. */
    private List<File> transactionLogs(MachineCommand command) {
        File dir = transactionDir.get();
        // A null directory, or one that listFiles cannot read, gives null and so an empty result.
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        List<File> out = new ArrayList<>();
        if (files == null) {
            return out;
        }
        // Newest first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        String name = command.param(MachineCommand.NAME);
        String count = command.param(MachineCommand.COUNT);
        String date = command.param(MachineCommand.DATE);
        for (File file : files) {
            // The first filter present wins, in the order name, then date, then count. A name
            // keeps files whose name contains it, and a date keeps files whose name contains that
            // text. A count alone keeps every file so it can be trimmed below, and with none of
            // the three nothing matches.
            if (name != null ? file.getName().equals(name) || file.getName().contains(name)
                    : date != null ? file.getName().contains(date) : count != null) {
                out.add(file);
            }
        }
        // The count is applied only when neither a name nor a date was given.
        if (count != null && name == null && date == null) {
            try {
                int n = Integer.parseInt(count.trim());
                // Keeps the n newest files, clamped to 0..size: with 5 files, n=3 gives the three
                // newest, n=9 gives all five, and n=-2 gives none. Copying detaches the result
                // from out.
                return new ArrayList<>(out.subList(0, Math.max(0, Math.min(n, out.size()))));
            } catch (NumberFormatException e) {
                log.accept("[RemoteUploads.transactionLogs] bad count " + count);
                // An unparsable count sends no files at all.
                return new ArrayList<>();
            }
        }
        return out;
    }

    /** Replaces the backend's list of this machine's transactions with the ones held for it. */
    void listTransactions(String source, MachineCommand command) {
        new Thread(() -> {
            // The backend and session are resolved on the worker thread, so the ones active at run
            // time are used.
            Backend backend = backend(source);
            TransactionListSink sink = backend == null ? null : backend.transactionList();
            MachineSession s = session.get();
            // Without a list sink or a session nothing is sent, and only a log line records it.
            if (sink == null || s == null) {
                log.accept("[RemoteUploads.listTransactions] " + source + " takes no transaction list");
                return;
            }
            // A null DATE asks for all held transactions.
            List<TransactionReport> lines = held.apply(source, command.param(MachineCommand.DATE));
            try {
                sink.replace(s, lines);
                log.accept("[RemoteUploads.listTransactions] " + lines.size() + " transactions to " + source);
            } catch (BackendException e) {
                log.accept("[RemoteUploads.listTransactions] " + source + ": " + e.getMessage());
            }
        }, "remote-transactions").start();
    }

    /**
     * Used by snapshot and logs on their worker threads; it runs synchronously and never passes
     * BackendException on to them.
     */
    private void upload(String source, String type, File file, long timestamp, String voucherId) {
        Backend backend = backend(source);
        RequestedFileSink sink = backend == null ? null : backend.requestedFiles();
        MachineSession s = session.get();
        // Through takes, a backend can decline a file type; the file then stays on the machine
        // unsent.
        if (sink == null || s == null || !sink.takes(type)) {
            log.accept("[RemoteUploads.upload] " + source + " takes no " + type);
            return;
        }
        try {
            sink.upload(s, type, file, file.getName(), timestamp, voucherId);
            log.accept("[RemoteUploads.upload] " + type + " " + file.getName() + " to " + source);
        } catch (BackendException e) {
            log.accept("[RemoteUploads.upload] " + type + " " + file.getName() + " to " + source + ": " + e.getMessage());
        }
    }

    /** The active backend with key {@code source}, else the primary one. */
    private Backend backend(String source) {
        // Returns null only when no backends are active. The primary is checked first and then the
        // mirrors in order, so the first backend with a matching key wins.
        ActiveBackends active = backends.get();
        if (active == null) {
            return null;
        }
        if (active.primary.key().equals(source)) {
            return active.primary;
        }
        for (Backend mirror : active.mirrors) {
            if (mirror.key().equals(source)) {
                return mirror;
            }
        }
        return active.primary;
    }
}
