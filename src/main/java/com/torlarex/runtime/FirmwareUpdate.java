/*
 * Carries out a backend's firmware command in three stages. install() checks the board and URL and
 * waits through Idle for an idle machine. run() then downloads the file on a separate
 * "firmware-update" thread through the commanding backend's SoftwareSource. flash() holds
 * maintenance, hands the file to the Flasher and blocks until onResult() delivers a result or the
 * timeout passes. The running flag admits one update at a time and is cleared when run() ends; the
 * waiting latch links the flashing thread to whoever reports the result.
 */
package com.torlarex.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.SoftwareSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A firmware update commanded by a backend: once the machine is idle, the .bin file is downloaded
 * through that backend's software source and flashed to the named board under maintenance, then
 * the flash result is awaited.
 */
final class FirmwareUpdate {

    /** Result codes of a firmware transfer. */
    static final int RESULT_SENT = 2026032314;
    /**
     * isResult() recognises exactly these three codes; flash() treats only RESULT_SENT as success.
     */
    static final int RESULT_NO_FILE = 2023092701;
    static final int RESULT_TRANSFER_FAILED = 2023092702;
    /** How long a flash may take before it is given up on. */
    static final long FLASH_TIMEOUT_MINUTES = 15;
    /**
     * One label for the idle wait and for holding and releasing maintenance, so the hold and its
     * release match.
     */
    static final String SOURCE = "firmware update";

    /** Runs an action once the machine is idle. */
    interface Idle {
        void whenIdle(String what, Runnable action);
    }

    /** Sends a firmware file to a board. */
    interface Flasher {
        void flash(String board, String filePath);
    }

    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final Idle idle;
    private final Flasher flasher;
    private final ServiceDialogs maintenance;
    /** Run once maintenance ends. */
    private final Runnable recheck;
    private final File dir;
    private final Consumer<String> log;

    /** Set while a flash awaits its result. */
    private volatile CountDownLatch waiting;
    /**
     * Written by onResult() before the latch is counted down, then read by flash() after await.
     */
    private volatile int result;
    /** At most one update at a time — further commands are refused while one runs. */
    private volatile boolean running;

    FirmwareUpdate(final Supplier<ActiveBackends> backends, final Supplier<MachineSession> session,
                   final Idle idle, final Flasher flasher, final ServiceDialogs maintenance,
                   final Runnable recheck, final File dir, final Consumer<String> log) {
        this.backends = backends;
        this.session = session;
        this.idle = idle;
        this.flasher = flasher;
        this.maintenance = maintenance;
        this.recheck = recheck;
        this.dir = dir;
        this.log = log;
    }

    /**
     * The command: board and file URL. Waits for an idle machine, then runs the download and flash
     * on its own thread.
     */
    void install(final String backendKey, final MachineCommand command) {
        final String board = command.param("board");
        final String url = command.param("url");
        // A rejected command leaves running untouched, so it does not block later updates.
        if (board == null || url == null || url.trim().isEmpty()) {
            log.accept("[FirmwareUpdate.install] " + backendKey
                    + " sent " + command + " without board or URL — ignored");
            return;
        }
        final String fileName = fileName(url.trim());
        // Checked on the cleaned name, case-insensitively: ".../FW.BIN?t=1" gives "FW.BIN" and is
        // accepted.
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".bin")) {
            log.accept("[FirmwareUpdate.install] " + fileName + " is not a .bin firmware — refused");
            return;
        }
        if (running) {
            log.accept("[FirmwareUpdate.install] an update is running already — " + board + " refused");
            return;
        }
        // Set before the idle wait, so a second command arriving while the first still waits for
        // idle is refused too.
        running = true;
        // The thread starts inside the idle callback, so downloading begins only once the machine
        // is idle.
        idle.whenIdle(SOURCE, () -> new Thread(() -> run(backendKey, board, url.trim(), fileName),
                "firmware-update").start());
    }

    /** Hands a flash result to the waiting flash, if any. */
    void onResult(final int result) {
        // With no flash waiting, the result is discarded.
        final CountDownLatch slot = waiting;
        if (slot == null) {
            return;
        }
        this.result = result;
        slot.countDown();
    }

    void run(final String backendKey, final String board, final String url, final String fileName) {
        try {
            final SoftwareSource source = source(backendKey);
            final MachineSession bearer = session.get();
            // Either missing drops the update; the finally block still clears running.
            if (source == null || bearer == null) {
                log.accept("[FirmwareUpdate.run] " + backendKey
                        + " cannot deliver files right now — update dropped");
                return;
            }
            final File file = new File(dir, fileName);
            // Created on demand. A file of the same name in this folder is the download target.
            dir.mkdirs();
            try {
                log.accept("[FirmwareUpdate.run] downloading " + board + " firmware " + url);
                source.download(bearer, url, file);
            } catch (final Exception e) {
                // no file, no flash
                log.accept("[FirmwareUpdate.run] download failed: " + e.getMessage());
                // Returning here skips flash(), so maintenance is never held for a failed
                // download.
                return;
            }
            flash(board, file);
        } finally {
            // Cleared on every path, including a flash that timed out, so the next command is
            // accepted.
            running = false;
        }
    }

    private void flash(final String board, final File file) {
        maintenance.holdMaintenance(SOURCE);
        final CountDownLatch slot = new CountDownLatch(1);
        // The latch is published and result reset before the Flasher is called, so a result
        // arriving during the flash call is kept and no earlier value is read.
        waiting = slot;
        result = 0;
        try {
            log.accept("[FirmwareUpdate.flash] sending " + file.getName()
                    + " (" + file.length() + " bytes) to " + board);
            flasher.flash(board, file.getAbsolutePath());
            // A timeout is only logged; nothing is retried.
            if (!slot.await(FLASH_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                log.accept("[FirmwareUpdate.flash] " + board + ": no verdict after "
                        + FLASH_TIMEOUT_MINUTES + " min");
            } else if (result == RESULT_SENT) {
                log.accept("[FirmwareUpdate.flash] " + board + " firmware sent completely");
            } else {
                log.accept("[FirmwareUpdate.flash] " + board + " firmware failed (" + result + ")");
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag; the finally block still releases maintenance.
            Thread.currentThread().interrupt();
        } finally {
            waiting = null;
            maintenance.releaseMaintenance(SOURCE);
            // The recheck runs after every flash, once maintenance is released.
            recheck.run();
        }
    }

    /** The software source of the backend with the given key: primary first, then the mirrors. */
    private SoftwareSource source(final String backendKey) {
        final ActiveBackends active = backends.get();
        if (active == null) {
            return null;
        }
        final List<Backend> connected = new ArrayList<>();
        connected.add(active.primary);
        connected.addAll(active.mirrors);
        for (Backend backend : connected) {
            // Only the backend that sent the command supplies the file; the primary is matched
            // first, then the mirrors.
            if (backend.key().equals(backendKey)) {
                return backend.software();
            }
        }
        return null;
    }

    /** Last path segment of the update URL, with every unsafe character replaced by '_'. */
    static String fileName(final String url) {
        final String path = url.split("[?#]")[0];
        final String raw = path.substring(path.lastIndexOf('/') + 1);
        final String cleaned = raw.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name falls back to "firmware", which install() then refuses for lacking ".bin".
        return cleaned.isEmpty() ? "firmware" : cleaned;
    }

    static boolean isResult(final int result) {
        return result == RESULT_SENT || result == RESULT_NO_FILE || result == RESULT_TRANSFER_FAILED;
    }
}
