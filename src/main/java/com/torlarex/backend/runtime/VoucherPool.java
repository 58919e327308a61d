/*
 * Keeps a first-in, first-out set of ids in memory and in a text file, one id per line. take
 * removes the oldest id and add appends new trimmed ids, ignoring blanks and duplicates. Both
 * methods rewrite the file before returning, so if the write fails they throw IOException after
 * memory has already changed.
 */
package com.torlarex.backend.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class VoucherPool {

    private final Set<String> ids = new LinkedHashSet<>();

    private final File file;

    public VoucherPool(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String id = line.trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
    }
    /**
     * Returns null when the pool is empty; otherwise the id that was added first.
     */
    public synchronized String take() throws IOException {
        if (ids.isEmpty()) {
            return null;
        }
        String id = ids.iterator().next();
        ids.remove(id);
        save();
        return id;
    }


    /**
     * Returns only the number of new ids; e.g. incoming " a ", "a" and "" added to an empty pool
     * gives 1.
     */
    public synchronized int add(List<String> incoming) throws IOException {
        int before = ids.size();
        for (String id : incoming) {
            if (id != null && !id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        if (ids.size() != before) {
            save();
        }
        return ids.size() - before;
    }

    public synchronized int size() {
        return ids.size();
    }

    /**
     * The .tmp file sits in the same directory, so the move stays within one file system.
     */
    private void save() throws IOException {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(tmp.toPath(), new ArrayList<>(ids), StandardCharsets.UTF_8);
        // The .tmp file replaces the old file in one atomic step, so the pool file is always
        // either the old or the new content.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
