/*
 * Moves or copies a freshly installed APK into an archive directory, under a name derived from its
 * package, then trims that directory to the newest few archive files. store is the only method
 * that writes. It stages the package as a ".part" file beside the target, renames it into place,
 * stamps it with the current time and calls prune, which ranks archive files by that modification
 * time. Every failure is written to the log consumer and becomes a null result instead of an
 * exception.
 */
package com.torlarex.backend.runtime.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the APK that was just installed in an archive directory, as a possible rollback
 * target.
 *
 * <p>Rules of the directory:
 * <ul>
 *   <li>at most {@link #KEEP} packages, the newest by {@code lastModified};</li>
 *   <li>a copy is only made when the free space covers the package plus a margin, so the
 *       disk is not filled to the edge.</li>
 * </ul>
 */
public final class ApkArchive {

    /** How many packages are kept. The newest one is the one that was just stored. */
    public static final int KEEP = 3;

    /** Files belonging to the archive carry this prefix — it is what {@link #prune} counts. */
    public static final String PREFIX = "RVM-NG-";

    public static final String SUFFIX = ".apk";

    /** Room left for the writer, on top of the package about to be copied. */
    static final long SPACE_MARGIN = 50L * 1024 * 1024;

    /**
     * Static helpers only; no instance is ever made.
     */
    private ApkArchive() {}

    /** The archive file name of {@code packageName}, with unsafe characters replaced, without any path. */
    static String fileName(String packageName) {
        // Null, empty and blank names all become "unknown", so every call yields a usable name;
        // surrounding spaces are trimmed before the character filter runs.
        String name = packageName == null || packageName.trim().isEmpty() ? "unknown"
                : packageName.trim();
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore, so no path separator survives: "my app/v2" gives "RVM-NG-my_app_v2.apk".
        // Names that differ only in replaced characters map to the same file and replace each
        // other.
        return PREFIX + name.replaceAll("[^A-Za-z0-9._-]", "_") + SUFFIX;
    }

    /**
     * Puts {@code apk} into {@code dir} under the package name, then prunes. The file is
     * moved when possible and copied otherwise. Never throws.
     *
     * @param freeBytes space available on the partition of {@code dir}, checked before a copy
     * @return the file kept, or {@code null} when nothing was done
     */
    static File store(File apk, String packageName, File dir, long freeBytes,
                      Consumer<String> log) {
        if (apk == null || !apk.isFile() || dir == null) return null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                log.accept("[ApkArchive.store] cannot create " + dir);
                return null;
            }
            File target = new File(dir, fileName(packageName));
            // Write aside first, replace after: a file is never truncated in place, so a
            // crash at any point leaves either the previous package or the complete one.
            File part = new File(dir, target.getName() + ".part");
            // Clears a ".part" left by an earlier interrupted call, so the move or copy below
            // starts from a free name.
            delete(part, log);
            // A successful rename moves the caller's file away, so apk no longer exists
            // afterwards; the free-space check applies only when this move fails and a real copy
            // is needed.
            if (!apk.renameTo(part)) {
                if (freeBytes < apk.length() + SPACE_MARGIN) {
                    log.accept("[ApkArchive.store] skipped: " + freeBytes
                            + " bytes free, package " + apk.length());
                    return null;
                }
                copy(apk, part);
            }
            delete(target, log);
            if (!part.renameTo(target)) {
                delete(part, log);
                log.accept("[ApkArchive.store] cannot rename " + part + " to " + target);
                return null;
            }
            // A renamed file keeps the source's modification time; stamping it now makes it the
            // newest, so prune keeps it among the KEEP survivors.
            target.setLastModified(System.currentTimeMillis());
            List<File> removed = prune(dir, KEEP);
            log.accept("[ApkArchive.store] archived " + target
                    + (removed.isEmpty() ? "" : ", removed " + removed));
            return target;
        } catch (IOException | RuntimeException e) {
            log.accept("[ApkArchive.store] failed: " + e);
            return null;
        }
    }

    /** Deletes every archive file beyond the {@code keep} newest, returning what was deleted. */
    static List<File> prune(File dir, int keep) {
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().startsWith(PREFIX)
                && f.getName().endsWith(SUFFIX));
        List<File> removed = new ArrayList<>();
        if (files == null || files.length <= keep) return removed;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        // Files sorted past index keep - 1 are deleted: with 5 archive files and keep 3, the two
        // oldest go. A file whose delete fails is left out of the returned list.
        for (int i = keep; i < files.length; i++) if (files[i].delete()) removed.add(files[i]);
        return removed;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void delete(File f, Consumer<String> log) {
        if (f.exists() && !f.delete()) log.accept("[ApkArchive.delete] cannot delete " + f);
    }
}
