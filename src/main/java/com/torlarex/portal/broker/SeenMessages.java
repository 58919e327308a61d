/*
 * Records message ids with the wall-clock time they were first recorded, keeping them in insertion
 * order in memory and mirroring them to a tab-separated file. The constructor loads the file,
 * purges entries that are too old or over the cap, and rewrites the file only if the purge dropped
 * something. Each newly remembered id is added, the map is purged, and the whole map is written to
 * a temporary file that is then renamed over the real one. contains, remember and size synchronize
 * on the instance, so purge and save run under the same lock as reads.
 */
package com.torlarex.portal.broker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Message ids already seen, persisted across restarts in a tab-separated file
 * (timestamp, id per line).
 *
 * <p>Entries older than 7 days are purged and the number of entries is capped.
 */
public final class SeenMessages {

    /** Keep-everything window; older entries age out on every load and write. */
    static final long RETENTION_MILLIS = 7L * 24 * 60 * 60 * 1_000;
    /** Upper bound on entries — the earliest recorded entries drop first. */
    static final int MAX_ENTRIES = 5_000;

    private final File file;
    private final LongSupplier wallMillis;
    private final Consumer<String> log;
    /** Insertion-ordered map → the first entry is the earliest recorded. */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

    public SeenMessages(File file, LongSupplier wallMillis, Consumer<String> log) {
        this.file = file;
        this.wallMillis = wallMillis;
        this.log = log;
        load();
    }

    /** True when the id was recorded before. */
    public synchronized boolean contains(String messageId) {
        return messageId != null && seen.containsKey(messageId);
    }

    /** Records an id and persists immediately. */
    public synchronized void remember(String messageId) {
        // Null and repeated ids return without writing, so a duplicate keeps its first timestamp.
        if (messageId == null || seen.containsKey(messageId)) {
            return;
        }
        seen.put(messageId, wallMillis.getAsLong());
        purge();
        save();
    }

    /** Diagnostics / tests. */
    public synchronized int size() {
        return seen.size();
    }

    private void purge() {
        long cutoff = wallMillis.getAsLong() - RETENTION_MILLIS;
        Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
        while (it.hasNext()) {
            // The size is checked before each removal, so with 5,002 entries the first two
            // iterated are dropped (5,002 > 5,000, then 5,001 > 5,000); after that only entries
            // older than the cutoff go.
            if (it.next().getValue() < cutoff || seen.size() > MAX_ENTRIES) {
                it.remove(); // insertion order → earliest first
            }
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Skips lines with no tab, an empty timestamp or an empty id; an id may itself
                // contain further tabs.
                if (tab <= 0 || tab == line.length() - 1) {
                    continue;
                }
                try {
                    // A repeated id in the file takes the later timestamp but keeps its first
                    // position in iteration order.
                    seen.put(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            log.accept("[SeenMessages.load] cannot read " + file + ": " + e.getMessage());
        }
        int before = seen.size();
        purge();
        // The file is rewritten only when the purge removed entries.
        if (seen.size() != before) {
            save();
        }
    }

    private void save() {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            log.accept("[SeenMessages.save] cannot create " + dir);
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Long> e : seen.entrySet()) {
                out.write(Long.toString(e.getValue()));
                out.write('\t');
                // Line breaks become spaces so each entry stays on one line, which load relies on.
                out.write(e.getKey().replace('\n', ' ').replace('\r', ' '));
                out.write('\n');
            }
        } catch (IOException e) {
            log.accept("[SeenMessages.save] cannot write " + tmp + ": " + e.getMessage());
            return;
        }
        // Writing to the temporary file first means a failed write leaves the previous file
        // untouched.
        if (!tmp.renameTo(file)) {
            log.accept("[SeenMessages.save] cannot rename " + tmp + " to " + file);
        }
    }
}
