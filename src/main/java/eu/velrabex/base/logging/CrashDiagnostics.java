/*
 * Writes crash and abnormal-exit post-mortem packages into a crash_diagnostics directory under the
 * logger directory. install sets the shared context and root, trims old packages, then records the
 * previous run's abnormal exit from the system history. capture is called with a crashing thread
 * and writes the exception, metadata, all thread stacks and a logcat dump. Each package is its own
 * timestamped directory, and a COMPLETE marker file is created last. A timestamp in shared
 * preferences links the two paths, so an exit already written by capture is not written again on
 * the next start.
 */
package eu.velrabex.base.logging;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Crash diagnostics.
 */
public final class CrashDiagnostics {

    /**
     * Marker file created once a diagnostics package has been fully written.
     */
    public static final String COMPLETE_MARKER = "COMPLETE";

    /**
     * Preference key holding the timestamp of the last captured crash or exit, used to skip exits
     * that were already recorded.
     */
    private static final String LAST_CAPTURED = "last_captured_exit";

    /** Maximum number of crash/ANR packages kept on disk, old ones are dropped. */
    private static final int MAX_PACKAGES = 50;

    /** Maximum total size of the files on disk, old ones are dropped. 100 MB. */
    private static final long MAX_TOTAL_BYTES = 100L * 1024 * 1024;

    /** Number of logcat lines dumped into a package. */
    private static final int LOGCAT_LINES = 500;

    /** How long the logcat dump may take. */
    private static final long LOGCAT_TIMEOUT_SECONDS = 3;

    /**
     * A historical exit at most this long after the stored timestamp counts as the same crash;
     * e.g. stored 1000000, exit at 1003200 is within 1005000 and is skipped.
     */
    private static final long SAME_CRASH_TOLERANCE_MS = 5000;

    /**
     * Second-resolution names, so uniqueDirectory adds the pid and a counter to keep two packages
     * in the same second apart.
     */
    private static final SimpleDateFormat DIR_NAME = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Name of the shared preferences file. */
    private static final String PREFS = "crash_diagnostics";

    /**
     * Both fields are set by install; a null root means diagnostics are off, and capture and the
     * exit scan return early.
     */
    private static volatile Context context;
    private static volatile File root;

    private CrashDiagnostics() {}

    /**
     * Sets up the diagnostics directory, trims old packages and records an abnormal previous exit.
     * @param context any Context ({@code ApplicationContext} is kept)
     */
    public static void install(Context context) {
        try {
            CrashDiagnostics.context = context.getApplicationContext();
            root = new File(LogPaths.named("crash_diagnostics"));
            // If the directory cannot be created, root is reset to null so capture returns null
            // instead of writing into a missing path.
            if (!root.exists() && !root.mkdirs()) {
                RvmLogger.w("[CrashDiagnostics.install] cannot create " + root);
                root = null;
                return;
            }
            // Trimming runs before the previous-exit package is written, so that new package is
            // not counted until the next trim.
            enforceQuota();
            capturePreviousAbnormalExit();
        } catch (Throwable t) {
            RvmLogger.w("[CrashDiagnostics.install] not available: " + t);
        }
    }

    /**
     * Writes the crash as a post-mortem package.
     * @return the package directory, or null when diagnostics are not installed
     */
    public static File capture(Thread thread, Throwable error) {
        File dir = null;
        try {
            // Not installed: nothing is written and null is returned.
            if (root == null) return null;
            long now = System.currentTimeMillis();
            dir = uniqueDirectory(now);
            write(new File(dir, "crash.txt"), describe(thread, error, now));
            write(new File(dir, "metadata.txt"), metadata(now));
            write(new File(dir, "threads.txt"), allThreads());
            captureLogcat(new File(dir, "logcat.txt"));
            // Created only after every file is written, so a package without the marker was
            // interrupted mid-write.
            new File(dir, COMPLETE_MARKER).createNewFile();
            // commit() writes synchronously.
            prefs().edit().putLong(LAST_CAPTURED, now).commit();
            RvmLogger.e("[CrashDiagnostics.capture] diagnostics written to " + dir.getAbsolutePath());
        } catch (Throwable t) {
            // Never throw from a crash handler.
        }
        // Returns the directory even if a later step failed, so the result may lack the marker; it
        // is null only when the directory was never made.
        return dir;
    }

    /**
     * Records the latest abnormal exit from the system history (Android 11, API 30). Older releases do not offer it.
     */
    public static void capturePreviousAbnormalExit() {
        if (context == null || root == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            // Default 0 means nothing was captured yet, so every listed abnormal exit qualifies.
            long already = prefs().getLong(LAST_CAPTURED, 0);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;

            ApplicationExitInfo latest = null;
            // Asks for up to 10 recent exits of this package; pid 0 means any process.
            for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10)) {
                if (info.getTimestamp() <= already + SAME_CRASH_TOLERANCE_MS) continue;
                if (!isAbnormal(info.getReason())) continue;
                // Keeps the newest qualifying exit; older ones in the same batch are not written.
                if (latest == null || info.getTimestamp() > latest.getTimestamp()) latest = info;
            }
            if (latest == null) return;

            // Named by the exit's timestamp rather than the current time, so the directory sorts
            // by when the run ended.
            File dir = uniqueDirectory(latest.getTimestamp());
            write(new File(dir, "previous_exit.txt"), describeExit(latest));
            // Metadata describes the current run, stamped with the present time, not the exit
            // time.
            write(new File(dir, "metadata.txt"), metadata(System.currentTimeMillis()));
            copyExitTrace(latest, new File(dir, "exit_trace.txt"));
            captureLogcat(new File(dir, "logcat_after_restart.txt"));
            new File(dir, COMPLETE_MARKER).createNewFile();

            // Storing the exit's own timestamp keeps this exit from being written again on the
            // next start.
            prefs().edit().putLong(LAST_CAPTURED, latest.getTimestamp()).apply();
            RvmLogger.w("[CrashDiagnostics.capturePreviousAbnormalExit] the previous run ended abnormally: "
                    + reasonName(latest.getReason()) + " — written to " + dir.getAbsolutePath());
        } catch (Throwable t) {
            RvmLogger.w("[CrashDiagnostics.capturePreviousAbnormalExit] " + t);
        }
    }

    /**
     * Drops the oldest packages while over the count or size limit.
     */
    public static void enforceQuota() {
        File r = root;
        if (r == null) return;
        try {
            // Only subdirectories count as packages; loose files in root are ignored.
            File[] dirs = r.listFiles(File::isDirectory);
            if (dirs == null || dirs.length == 0) return;

            java.util.List<File> list = new java.util.ArrayList<>(Arrays.asList(dirs));
            // Oldest first by modification time, so removal from the front drops the oldest
            // package.
            list.sort(Comparator.comparingLong(File::lastModified));

            int dropped = 0;
            long total = 0;
            for (File d : list) total += sizeOf(d);

            // E.g. 52 packages under 100 MB: the two oldest are removed, then the loop stops; if
            // still over size, removal continues.
            while (!list.isEmpty() && (list.size() > MAX_PACKAGES || total > MAX_TOTAL_BYTES)) {
                File oldest = list.remove(0);
                // Size is taken before deletion, since a deleted tree reports 0.
                total -= sizeOf(oldest);
                deleteTree(oldest);
                dropped++;
            }
            if (dropped > 0) {
                RvmLogger.i("[CrashDiagnostics.enforceQuota] removed " + dropped + " old package(s), "
                        + list.size() + " left (" + (total / (1024 * 1024)) + " MB)");
            }
        } catch (Throwable t) {
            RvmLogger.w("[CrashDiagnostics.enforceQuota] " + t);
        }
    }

    /** The crash_diagnostics directory, created if missing. */
    public static String directory() {
        // Recomputes the path instead of returning root, so it works before install and recreates
        // the directory if missing.
        return LogPaths.named("crash_diagnostics");
    }

    private static String describe(Thread thread, Throwable error, long now) {
        StringWriter out = new StringWriter();
        PrintWriter w = new PrintWriter(out);
        w.println("time=" + STAMP.format(new Date(now)));
        w.println("pid=" + android.os.Process.myPid());
        // A null thread is recorded as name unknown and id -1.
        w.println("thread=" + (thread != null ? thread.getName() : "unknown"));
        w.println("threadId=" + (thread != null ? thread.getId() : -1));
        w.println();
        if (error != null) error.printStackTrace(w);
        else w.println("no exception — the handler ran without one");
        w.flush();
        return out.toString();
    }

    private static String allThreads() {
        StringBuilder sb = new StringBuilder();
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        java.util.List<Thread> threads = new java.util.ArrayList<>(all.keySet());
        // Sorted by name so thread order is the same across dumps.
        threads.sort(Comparator.comparing(Thread::getName));
        for (Thread t : threads) {
            sb.append('"').append(t.getName()).append("\" id=").append(t.getId())
              .append(" state=").append(t.getState()).append('\n');
            StackTraceElement[] frames = all.get(t);
            if (frames != null) {
                for (StackTraceElement frame : frames) {
                    sb.append("    at ").append(frame).append('\n');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String metadata(long now) {
        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(STAMP.format(new Date(now))).append('\n');
        sb.append("package=").append(context == null ? "?" : context.getPackageName()).append('\n');
        try {
            // With a null context this call throws and is caught, giving version=unknown.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("version=").append(pi.versionName).append('_').append(pi.versionCode).append('\n');
        } catch (Throwable t) {
            sb.append("version=unknown\n");
        }
        sb.append("android=").append(Build.VERSION.RELEASE).append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("board=").append(Build.BOARD).append('\n');
        try {
            // Falls back to the logback directory when not installed.
            File dir = root != null ? root : new File(LogPaths.logDir());
            sb.append("freeSpaceMb=").append(dir.getUsableSpace() / (1024 * 1024)).append('\n');
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /**
     * Dumps the last logcat lines into the file.
     **/
    private static void captureLogcat(File out) {
        Process p = null;
        try {
            // -d dumps and exits, -t keeps the last LOGCAT_LINES lines, and stderr is merged into
            // the same file.
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", String.valueOf(LOGCAT_LINES))
                    .redirectErrorStream(true)
                    .redirectOutput(out)
                    .start();
            // On timeout the process is killed and a note appended after whatever output was
            // already written.
            if (!p.waitFor(LOGCAT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroy();
                append(out, "\nlogcat timed out\n");
            }
        } catch (Throwable t) {
            if (p != null) p.destroy();
            try {
                // Overwrites the file, replacing any partial output with the error text.
                write(out, "logcat unavailable: " + t + '\n');
            } catch (Throwable ignored) {}
        }
    }

    private static String describeExit(ApplicationExitInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(STAMP.format(new Date(info.getTimestamp()))).append('\n');
        // Both the readable name and the raw code are written, so unnamed codes still appear.
        sb.append("reason=").append(reasonName(info.getReason()))
          .append(" (").append(info.getReason()).append(")").append('\n');
        sb.append("description=").append(info.getDescription()).append('\n');
        sb.append("status=").append(info.getStatus()).append('\n');
        sb.append("importance=").append(info.getImportance()).append('\n');
        sb.append("pid=").append(info.getPid()).append('\n');
        sb.append("pssKb=").append(info.getPss()).append('\n');
        sb.append("rssKb=").append(info.getRss()).append('\n');
        return sb.toString();
    }

    private static void copyExitTrace(ApplicationExitInfo info, File out) {
        // The system may have no trace for this exit, in which case the stream is null and a note
        // is written instead.
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) {
                write(out, "no trace was recorded for this exit\n");
                return;
            }
            try (java.io.FileOutputStream w = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) w.write(buf, 0, n);
            }
        } catch (Throwable t) {
            try {
                // Overwrites any partly copied trace with the error text.
                write(out, "trace unavailable: " + t + '\n');
            } catch (Throwable ignored) {}
        }
    }

    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE CRASH";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW MEMORY";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALLED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE RESOURCE USE";
            // Codes without a name print as their number.
            default: return "reason " + reason;
        }
    }

    /**
     * The same six reasons named above; any other exit reason is not treated as abnormal and is
     * skipped.
     */
    private static boolean isAbnormal(int reason) {
        return reason == ApplicationExitInfo.REASON_CRASH
                || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == ApplicationExitInfo.REASON_ANR
                || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                || reason == ApplicationExitInfo.REASON_SIGNALED
                || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE;
    }

    private static File uniqueDirectory(long millis) throws Exception {
        // Base name is the stamp plus "-p" and the pid; if taken, -1, -2 and so on are tried in
        // turn.
        String base = DIR_NAME.format(new Date(millis)) + "-p" + android.os.Process.myPid();
        File dir = new File(root, base);
        int i = 1;
        while (dir.exists()) dir = new File(root, base + '-' + i++);
        // Throws so the caller's catch handles a directory that cannot be made.
        if (!dir.mkdirs()) throw new IllegalStateException("cannot create " + dir);
        return dir;
    }

    private static void write(File file, String data) throws Exception {
        // Replaces any existing content of the file.
        try (java.io.FileWriter w = new java.io.FileWriter(file)) {
            w.write(data);
        }
    }

    private static void append(File file, String data) throws Exception {
        // Opens in append mode so earlier output is kept.
        try (java.io.FileWriter w = new java.io.FileWriter(file, true)) {
            w.write(data);
        }
    }

    /** Total bytes under a path. */
    private static long sizeOf(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] kids = file.listFiles();
        // A path that is neither a file nor a listable directory, such as a missing one, counts as
        // 0 bytes.
        if (kids == null) return 0;
        for (File kid : kids) total += sizeOf(kid);
        return total;
    }

    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        // Children are removed first, since a directory is only deleted once it is empty.
        if (kids != null) for (File kid : kids) deleteTree(kid);
        dir.delete();
    }

    private static android.content.SharedPreferences prefs() {
        // Looks up the private crash_diagnostics preferences through the stored application
        // context.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
