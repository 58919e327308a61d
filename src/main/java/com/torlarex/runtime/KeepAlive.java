package com.torlarex.runtime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The keep-alive time handed to the board, remembered in a file so it can be
 * applied again later.
 */
public final class KeepAlive {

    /** The intervals offered, in seconds. */
    public static final int[] CHOICES = {5, 15, 30, 60, 300, 600};

    /**
     * One file holding the interval as decimal text in seconds.
     */
    private final File file;
    private final IntConsumer board;
    private final Consumer<String> log;

    public KeepAlive(File file, IntConsumer board, Consumer<String> log) {
        this.file = file;
        this.board = board;
        this.log = log;
    }

    /** The remembered interval in seconds, or {@code 0} when none was ever set. */
    public int remembered() {
        try {
            // A missing, unreadable, non-numeric or non-positive file all read as 0.
            if (!file.exists()) return 0;
            int seconds = Integer.parseInt(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            return seconds > 0 ? seconds : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Hand the interval to the board, then remember it. */
    public void set(int seconds) {
        if (seconds <= 0) throw new IllegalArgumentException("keep-alive time must be positive: " + seconds);
        // Read before writing so the log can show the old and new values.
        int before = remembered();
        // The board is set first; if it throws, nothing is written and the old value is kept. A
        // failed write only logs, so the board may hold a value the file does not.
        board.accept(seconds);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            Files.write(file.toPath(), String.valueOf(seconds).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.accept("[KeepAlive.set] could not remember " + seconds
                    + " s in " + file + ": " + e);
        }
        log.accept("[KeepAlive.set] keep-alive time " + (before > 0 ? before + " s" : "unknown")
                + " -> " + seconds + " s");
    }

    /** Hand the remembered interval to the board again, without writing the file. */
    public void reapply() {
        int seconds = remembered();
        // Nothing remembered means the board is left as it is.
        if (seconds <= 0) return;
        try {
            board.accept(seconds);
            log.accept("[KeepAlive.reapply] keep-alive time " + seconds + " s applied again");
        } catch (Throwable t) {
            log.accept("[KeepAlive.reapply] " + seconds + " s failed: " + t);
        }
    }

    /** A readable label for an interval, in minutes when it is whole minutes. */
    public static String label(int seconds) {
        // Example: 300 gives "5 min", 90 gives "90 s", 30 gives "30 s".
        return seconds >= 60 && seconds % 60 == 0
                ? (seconds / 60) + " min"
                : seconds + " s";
    }
}
