package eu.velrabex.base.logging;

import android.util.Log;

import java.io.File;

/**
 * Log directory layout: a logger directory under the app directory, holding logback logs with a transactions subfolder.
 */
public final class LogPaths {

    /** App directory used when install() was not given one, or was not called. */
    private static final String FALLBACK_APP_DIR = "/sdcard/rvm-unconfigured";

    /**
     * Set only after the paths are published, so a second install is refused instead of moving the
     * logs.
     */
    private static volatile boolean installed;
    private static volatile String appDir;
    private static volatile String logDir;
    private static volatile String txDir;

    private LogPaths() {}

    /**
     * @param path app directory may or may not end with slash
     */
    public static void install(String path) {
        install(path, null);
    }

    /**
     * @param path The app directory may or may not end with slash
     * @param processName process name; the part after ':' gets its own log subdirectory
     */
    public static void install(String path, String processName) {
        if (installed) {
            warn("[LogPaths.install] already installed at " + appDir + " — ignoring " + path);
            return;
        }
        // A null or blank path falls back to FALLBACK_APP_DIR, so log paths always resolve.
        String base = (path == null || path.trim().isEmpty())
                ? FALLBACK_APP_DIR
                : stripTrailingSlash(path.trim());

        String dir = base + "/logger/logback";
        // A process such as app:worker logs under proc/worker; characters outside letters, digits,
        // _, . and - become _.
        if (processName != null && processName.contains(":")) {
            dir += "/proc/" + processName.substring(processName.indexOf(':') + 1)
                    .replaceAll("[^A-Za-z0-9_.-]", "_");
        }

        appDir = base;
        logDir = dir;
        txDir = dir + "/transactions";

        // Publish the paths as system properties.
        System.setProperty("LOG_DIR", logDir);
        // Set before logging configuration reads LOG_DIR and TX_LOG_DIR; setting them later has no
        // effect on a configuration already read.
        System.setProperty("TX_LOG_DIR", txDir);

        // Make sure the directories exist.
        mkdirs(logDir);
        // Directory creation failures are ignored; logging then fails at write time instead.
        mkdirs(txDir);

        installed = true;
    }

    public static boolean isInstalled() {
        return installed;
    }

    /** App directory. Never null. */
    public static String appDir() {
        return appDir != null ? appDir : FALLBACK_APP_DIR;
    }

    /** The logger directory under the app directory. */
    public static String loggerDir() {
        return appDir() + "/logger";
    }

    /** Never null. */
    public static String logDir() {
        // Without install() this never includes a process subdirectory.
        return logDir != null ? logDir : FALLBACK_APP_DIR + "/logger/logback";
    }

    /** Transaction log directory. Never null. */
    public static String transactionDir() {
        return txDir != null ? txDir : logDir() + "/transactions";
    }

    /** A subdirectory of the logger directory, created if missing. */
    public static String named(String name) {
        String dir = loggerDir() + "/" + name;
        // Creates the directory on every call, so callers may use the path at once.
        mkdirs(dir);
        return dir;
    }

    private static String stripTrailingSlash(String p) {
        // Strips only one trailing slash; "a//" becomes "a/".
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static void mkdirs(String dir) {
        try {
            File d = new File(dir);
            if (!d.exists()) //noinspection ResultOfMethodCallIgnored
                d.mkdirs();
        } catch (Throwable ignored) {
        }
    }

    private static void warn(String msg) {
        Log.w("LogPaths", msg);
    }
}
