package eu.velrabex.base.logging;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.entity.ThrAuditLogItemEntity;

/**
 * Minimal file-backed queue for {@link AuditLogHandler}, one JSON line
 * per audit entry.
 *
 * <p>{@link #append(ThrAuditLogItemEntity)} adds a single entry to the end of
 * the file; {@link #rewrite(List)} replaces the whole file with the given
 * entries (or deletes it when there are none); {@link #load()} reads the
 * persisted entries back.
 */
class AuditLogStore {

    private final File file;

    private final Gson gson = new Gson();

    AuditLogStore(File file) {
        this.file = file;
    }

    /**
     * Append-only persistence of a single pending item. Independent of the number of items already in the queue file.
     * Shares the instance lock with {@link #rewrite(List)} and {@link #load()}.
     */
    synchronized void append(ThrAuditLogItemEntity item) {
        if (item == null) return;
        try {
            File parent = file.getParentFile();
            // If the directory cannot be created the entry stays only in memory and nothing is
            // logged.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return;
            // Append mode, so the cost does not grow with the size of the queue file.
            try (BufferedWriter w = new BufferedWriter(new FileWriter(file, true))) {
                w.write(toLine(item));
                w.newLine();
            }
        } catch (Exception e) {
            RvmLogger.e("[AuditLogStore.append] could not persist an audit entry: " + e, e);
        }
    }

    /**
     * Overwrites the queue file with the given entries, or deletes the file
     * when the list is null or empty.
     */
    synchronized void rewrite(List<ThrAuditLogItemEntity> entries) {
        try {
            if (entries == null || entries.isEmpty()) {
                // An empty queue deletes the file rather than leaving an empty one; a failed
                // delete is only logged.
                if (file.exists() && !file.delete()) {
                    RvmLogger.i("[AuditLogStore.rewrite] could not remove " + file.getName());
                }
                return;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return;
            // The file is truncated before the writes, so an exception partway through leaves only
            // a partial queue on disk.
            try (BufferedWriter w = new BufferedWriter(new FileWriter(file, false))) {
                for (ThrAuditLogItemEntity ent : entries) {
                    w.write(toLine(ent));
                    w.newLine();
                }
            }
        } catch (Exception e) {
            RvmLogger.e("[AuditLogStore.rewrite] could not persist the audit queue: " + e, e);
        }
    }

    /** Reads the persisted queue. Blank lines are ignored; unreadable lines
     * and entries without a message are skipped and counted. A missing file
     * yields an empty list. */
    synchronized List<ThrAuditLogItemEntity> load() {
        List<ThrAuditLogItemEntity> items = new ArrayList<>();
        if (!file.exists()) return items;
        int skipped = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                // A blank line, such as an empty trailing line, is not counted as skipped.
                if (line.trim().isEmpty()) continue;
                try {
                    ThrAuditLogItemEntity ent = gson.fromJson(line, ThrAuditLogItemEntity.class);
                    if (ent == null || ent.getMessage() == null) {
                        skipped++;
                    } else {
                        items.add(ent);
                    }
                } catch (JsonSyntaxException ex) {
                    skipped++;
                }
            }
        } catch (java.io.IOException e) {
            RvmLogger.e("[AuditLogStore.load] could not read the audit queue: " + e, e);
        }
        if (skipped > 0) {
            RvmLogger.i("[AuditLogStore.load] " + skipped + " unreadable line(s) skipped");
        }
        return items;
    }

    private String toLine(ThrAuditLogItemEntity item) {
        return gson.toJson(item);
    }
}
