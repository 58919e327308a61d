package com.torlarex.runtime;

import android.os.Environment;

import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.manager.LocalConfigManager;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Scheduled deletion of local data, carried out at the next start.
 * {@link #schedule} writes a marker naming the items; {@link #runPending}
 * removes the marker and then deletes:
 * <ul>
 *   <li>articles — the article database, and the barcode list version in the
 *       local config is reset;</li>
 *   <li>template — the template files in the root directory;</li>
 *   <li>voucher ids — the voucher files in backend/;</li>
 *   <li>reports — unsent reports and the audit queue are moved to
 *       {@code set-aside/<stamp>/}, not deleted; delivered reports in
 *       {@code outbox/sent} are deleted.</li>
 * </ul>
 */
public final class LocalDataWipe {

    public enum Item {
        ARTICLES, TEMPLATE, VOUCHER_IDS, REPORTS
    }

    /** the marker's file name. */
    static final String NOTE = "wipe-on-start.txt";

    /** the barcode list version written after the article database is deleted. */
    static final String ARTICLE_VERSION_RESET = "0000000000";

    /** audit events not yet sent to the backend. */
    static final String AUDIT_QUEUE = "audit-pending.jsonl";

    /** directory that unsent reports are moved to. */
    static final String SET_ASIDE = "set-aside";

    /** The template files, in the root directory. */
    static final List<String> TEMPLATE_FILES = Collections.unmodifiableList(Arrays.asList(
            "deviceinfo.txt", "server_config.txt", "print_config.txt", "payment_method.txt",
            "ad.txt", "ad_cofing.txt"));

    /** The voucher files, in backend/. */
    static final List<String> VOUCHER_FILES = Collections.unmodifiableList(Arrays.asList(
            "voucher-ids.txt", "booked-vouchers.txt"));

    /** reports sitting in pending/ or dead/ — sent/ is not counted. */
    public static final class Unsent {
        public final int transactions;
        public final int reports;
        Unsent(int transactions, int reports) {
            this.transactions = transactions;
            this.reports = reports;
        }
        @Override
        public String toString() {
            return reports + " unsent report(s), " + transactions + " of them transaction(s)";
        }
    }

    private LocalDataWipe() {
    }

    /** The items that can be scheduled. */
    public static List<Item> items() {
        return Collections.unmodifiableList(Arrays.asList(Item.values()));
    }

    /**
     * Writes the marker for the given items; nothing for none.
     *
     * @throws IOException if the marker cannot be written
     */
    static void schedule(File root, Collection<Item> which, Consumer<String> log)
            throws IOException {
        if (which == null || which.isEmpty()) {
            return;
        }
        write(new File(root, NOTE), join(which));
        log.accept("[LocalDataWipe.schedule] deleted at the next start: " + join(which));
    }

    /** Undelivered reports as the outbox holds them; sent/ not counted. */
    public static Unsent unsent(File backendDir) {
        int transactions = 0;
        int reports = 0;
        for (String folder : new String[]{"pending", "dead"}) {
            String[] names = new File(new File(backendDir, "outbox"), folder)
                    .list((dir, name) -> name.endsWith(".json"));
            // list returns null for a folder that is missing or cannot be read, so that folder
            // counts as zero.
            if (names == null) {
                continue;
            }
            for (String name : names) {
                reports++;
                // the second dash-separated part of the name is the report type
                String[] parts = name.split("-");
                // A name such as "12-transaction-x.json" counts. It needs at least three parts, so
                // "a-transaction.json" does not.
                if (parts.length >= 3 && "transaction".equals(parts[1])) {
                    transactions++;
                }
            }
        }
        return new Unsent(transactions, reports);
    }

    /**
     * Executes a marker left by {@link #schedule}; failures are logged, not
     * thrown.
     */
    public static void runPendingAtStart(String externalRoot, String articleDb) {
        Consumer<String> log = s -> RvmLogger.i(s);
        try {
            File db = new File(new File(Environment.getExternalStorageDirectory(), "greenDao"),
                    articleDb);
            runPending(new File(externalRoot), db, LocalDataWipe::resetArticleVersion,
                    System.currentTimeMillis(), log);
        } catch (Throwable t) {
            log.accept("[LocalDataWipe.runPendingAtStart] failed: " + t);
        }
    }

    /**
     * The wipe itself.
     *
     * @return the items from the marker (empty if nothing was pending or the
     *         marker could not be removed)
     */
    static List<Item> runPending(File cacheDir, File articleDb, Runnable resetVersion,
                                 long nowMs, Consumer<String> log) {
        File backend = new File(cacheDir, "backend");
        File note = new File(backend, NOTE);
        if (!note.isFile()) {
            return Collections.emptyList();
        }
        List<Item> which;
        try {
            which = parse(new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A marker that cannot be read is still removed, and nothing is deleted.
            which = Collections.emptyList();
        }
        // the marker goes first; if it cannot be removed, nothing is deleted
        if (!note.delete()) {
            log.accept("[LocalDataWipe.runPending] cannot remove " + note + " — nothing deleted");
            return Collections.emptyList();
        }
        for (Item item : which) {
            switch (item) {
                case ARTICLES:
                    log.accept("[LocalDataWipe.runPending] article database " + articleDb
                            + ": " + delete(articleDb));
                    // The version is reset even when the database was not there or could not be
                    // fully deleted.
                    resetVersion.run();
                    break;
                case TEMPLATE:
                    for (String f : TEMPLATE_FILES) {
                        deleteLogged(new File(cacheDir, f), log);
                    }
                    break;
                case VOUCHER_IDS:
                    for (String f : VOUCHER_FILES) {
                        deleteLogged(new File(backend, f), log);
                    }
                    break;
                case REPORTS:
                    // Unsent reports are moved first. If the move fails they stay in the outbox;
                    // only sent/ is deleted after that.
                    setAsideUnsent(backend, nowMs, log);
                    // sent/ holds reports already delivered
                    log.accept("[LocalDataWipe.runPending] delivered reports: "
                            + delete(new File(new File(backend, "outbox"), "sent")));
                    break;
                default:
                    break;
            }
        }
        return which;
    }

    /**
     * Moves the unsent reports and the audit queue to
     * {@code set-aside/<stamp>/}. If that directory cannot be made, nothing
     * is moved.
     */
    private static void setAsideUnsent(File backend, long nowMs, Consumer<String> log) {
        File outbox = new File(backend, "outbox");
        // The stamp has a resolution of one second. Two wipes in the same second use the same
        // directory, and renameTo may then fail, leaving the files where they are.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(nowMs));
        File setAside = new File(new File(backend, SET_ASIDE), stamp);
        Unsent unsent = unsent(backend);
        File queue = new File(backend, AUDIT_QUEUE);
        // An audit queue that exists but is empty does not by itself cause a set-aside directory
        // to be made.
        if (unsent.reports == 0 && !(queue.isFile() && queue.length() > 0)) {
            log.accept("[LocalDataWipe.setAsideUnsent] nothing unsent");
            return;
        }
        if (!setAside.isDirectory() && !setAside.mkdirs()) {
            log.accept("[LocalDataWipe.setAsideUnsent] cannot create " + setAside + " — "
                    + unsent + " stay in the outbox");
            return;
        }
        move(new File(outbox, "pending"), new File(setAside, "outbox-pending"), log);
        move(new File(outbox, "dead"), new File(setAside, "outbox-dead"), log);
        if (queue.isFile()) {
            move(queue, new File(setAside, AUDIT_QUEUE), log);
        }
        log.accept("[LocalDataWipe.setAsideUnsent] " + unsent + " set aside in " + setAside
                + " — not sent to the new backend, not deleted");
    }

    private static void move(File from, File to, Consumer<String> log) {
        if (!from.exists()) {
            return;
        }
        // renameTo gives no reason for a failure. The file stays where it was and only a log line
        // records it.
        if (!from.renameTo(to)) {
            log.accept("[LocalDataWipe.move] cannot move " + from + " to " + to
                    + " — left where it is");
        }
    }

    private static void deleteLogged(File f, Consumer<String> log) {
        if (!f.exists()) {
            return;
        }
        log.accept("[LocalDataWipe.runPending] " + f + ": " + delete(f));
    }

    /** Resets the barcode list version in the local config, if there is one. */
    private static void resetArticleVersion() {
        LocalConfigManager configManager = LocalConfigManager.getInstance();
        LocalConfigEntity config = configManager.getLocalConfigEntity();
        if (config == null) {
            return;
        }
        config.setBarcodeListVersion(ARTICLE_VERSION_RESET);
        configManager.saveClientConfigToLocal();
    }

    /** Comma-joined item names, duplicates dropped, in the given order. */
    static String join(Collection<Item> which) {
        StringBuilder sb = new StringBuilder();
        // The LinkedHashSet drops duplicates and keeps the first order, so ARTICLES,ARTICLES is
        // written once.
        for (Item item : new LinkedHashSet<>(which)) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item.name());
        }
        return sb.toString();
    }

    /** Unknown names are skipped. */
    static List<Item> parse(String marker) {
        Set<Item> items = new LinkedHashSet<>();
        if (marker != null) {
            for (String s : marker.split(",")) {
                // Entries are trimmed and upper-cased, so " reports" is read as REPORTS. Empty or
                // unknown entries are skipped.
                String name = s.trim().toUpperCase(Locale.ROOT);
                for (Item item : Item.values()) {
                    if (item.name().equals(name)) {
                        items.add(item);
                    }
                }
            }
        }
        return new ArrayList<>(items);
    }

    /** Deletes a file or directory tree and describes the outcome. */
    static String delete(File target) {
        if (!target.exists()) {
            return "not there";
        }
        int[] tally = new int[2]; // deleted files, entries that could not be deleted
        delete(target, tally);
        return tally[1] == 0 ? "deleted (" + tally[0] + " files)"
                : tally[1] + " could not be deleted, " + tally[0] + " deleted";
    }

    private static void delete(File target, int[] tally) {
        // A directory's children are deleted first, because a directory that still has entries
        // cannot be deleted. For a plain file, listFiles gives null.
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, tally);
            }
        }
        // The type is read before the delete, since afterwards isFile is false. Only plain files
        // are counted as deleted; every failure, of a file or a directory, counts in tally[1].
        boolean file = target.isFile();
        if (target.delete()) {
            if (file) {
                tally[0]++;
            }
        } else {
            tally[1]++;
        }
    }

    /** Writes to a temporary file first, then replaces the target with it. */
    static void write(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(parent, file.getName() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write(content);
        }
        // The old file is deleted before the rename, because renameTo may fail onto an existing
        // target. For a moment between the two steps, no marker exists.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot rename " + tmp + " to " + file);
        }
    }
}
