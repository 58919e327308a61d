/*
 * Holds back app restarts and device reboots until a busy check reports that no deposit is
 * running. whenIdle polls that check every second on a daemon thread and then runs the action. The
 * actions from restartApp and rebootSystem first run the close hook to release the runtime, then
 * either relaunch and kill the process or send reboot to the root shell.
 */
package com.torlarex.runtime;

import android.content.Context;
import android.content.Intent;

import com.torlarex.domain.hardware.RootShell;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Restarts of the app and the system, held back while a deposit runs: each waits for the machine
 * to be idle, releases the runtime, then starts the launcher again (or reboots) and ends the process.
 */
final class Restarts {

    /** How often a held-back restart looks again whether the machine is idle. */
    private static final long IDLE_POLL_MS = 1_000L;

    private final Context context;
    private final BooleanSupplier busy;
    private final Runnable close;
    private final Consumer<String> log;

    Restarts(Context context, BooleanSupplier busy, Runnable close, Consumer<String> log) {
        // Keeps the application context, so a waiting restart holds no activity.
        this.context = context.getApplicationContext();
        this.busy = busy;
        this.close = close;
        this.log = log;
    }

    /** Runs {@code action} on its own thread once no deposit is running. */
    void whenIdle(String what, Runnable action) {
        Thread waiter = new Thread(() -> {
            // The wait is logged once, not on every poll.
            boolean logged = false;
            while (busy.getAsBoolean()) {
                if (!logged) {
                    log.accept("[Restarts.whenIdle] " + what + " waits for the deposit to end");
                    logged = true;
                }
                try {
                    Thread.sleep(IDLE_POLL_MS);
                } catch (InterruptedException e) {
                    // An interrupt drops the pending action entirely.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            action.run();
        }, "restart-when-idle");
        // A daemon thread, so a pending restart alone never keeps the VM alive.
        waiter.setDaemon(true);
        waiter.start();
    }

    /** Starts the launcher again in a fresh process. */
    void restartApp() {
        whenIdle("app restart", () -> {
            log.accept("[Restarts.restartApp] restarting the app");
            close.run();
            // The launch intent is looked up after close; if the package has no launcher activity,
            // nothing is started, but the process is still killed.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // NEW_TASK is required to start an activity from a non-activity context, and
                // CLEAR_TASK removes the old task's activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    /** Reboots the device through the root shell. */
    void rebootSystem() {
        whenIdle("system reboot", () -> {
            log.accept("[Restarts.rebootSystem] rebooting the system");
            close.run();
            // close runs before the reboot command so the runtime is released first; the command's
            // outcome is not checked.
            RootShell.get().execRootSilent("reboot");
        });
    }
}
