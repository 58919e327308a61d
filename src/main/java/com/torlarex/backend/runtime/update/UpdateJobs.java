package com.torlarex.backend.runtime.update;

import com.google.gson.Gson;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.SoftwareSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Downloads and installs app updates sent by the backend as UPDATE_APP
 * commands.
 *
 * <p>A job is downloaded (resumably, with backoff), verified against its
 * SHA-256 when the command carries one, checked against what is installed —
 * the package name, the <strong>signing certificate</strong> and the version
 * code — and installed only inside its time window and while the machine is
 * idle. Every state change is reported to the backend.
 *
 * <p>The job survives the process: it is kept in a state file and read back
 * when the instance is constructed. Steps run on the given executor, one at a
 * time.
 *
 * <p>Everything that touches the machine is behind {@link Fetch} and
 * {@link Environment}.
 */
public final class UpdateJobs {

    public static final String EXPIRED = "EXPIRED";
    public static final String FAILED = "FAILED";
    public static final String INSTALLED = "INSTALLED";
    /** Wait between steps when there is nothing to do. */
    static final long IDLE_MILLIS = 60_000;
    /** Time left for the install to show up after the installer was started. */
    static final long INSTALL_SETTLE_MILLIS = 5 * 60_000;
    /**
     * The number of SHA-256 mismatches after which a job fails as CHECKSUM.
     */
    static final int MAX_CHECKSUM_FAILURES = 3;
    static final long MAX_JOB_AGE_MILLIS = 7 * 24 * 3600_000L;
    static final long PROGRESS_INTERVAL_MILLIS = 30_000;
    static final long RETRY_MAX_MILLIS = 15 * 60_000;
    static final long RETRY_START_MILLIS = 30_000;
    /**
     * Extra free space required beyond the package itself: 50 MiB.
     */
    static final long SPACE_MARGIN  = 50L * 1024 * 1024;
    static final long WAIT_MILLIS = 30_000;

    private static final Gson GSON = new Gson();
    /**
     * Returned by {@link #check} for "the package manager gave no answer" —
     * not "the package is wrong".
     */
    private static final String UNREADABLE = "";

    private final File apkDir;
    private final File stateFile;
    private final LongSupplier wallMillis;
    private final LongSupplier elapsedMillis;
    private final ScheduledExecutorService executor;
    private final Consumer<String> log;
    private final Fetch fetch;
    private final Environment env;
    private final CommandResults results;
    private final Runnable flushResults;

    /** Earliest next download attempt, on the elapsed-time clock. */
    private long nextDownloadElapsed;
    /** Start of the current install on the elapsed-time clock; 0 when none. */
    private long installStartedElapsed;
    private volatile UpdateJob job;
    private volatile String lastResult;
    /** Backoff of failed downloads; reset by a good one. */
    private long retryMillis = RETRY_START_MILLIS;
    /** Guards {@link #pending}. */
    private final Object scheduling = new Object();
    private ScheduledFuture<?> pending;
    /** Elapsed-time clock of the last progress line. */
    private long progressElapsed;

    /** Reads the persisted job, if any, from {@code stateDir}. */
    public UpdateJobs(final File stateDir, final File apkDir, final Fetch fetch, final Environment env,
                      final CommandResults results, final Runnable flushResults,
                      final LongSupplier wallMillis, final LongSupplier elapsedMillis,
                      final ScheduledExecutorService executor, final Consumer<String> log) {
        stateFile = new File(stateDir, "update-job.json");
        this.apkDir = apkDir;
        this.fetch = fetch;
        this.env = env;
        this.results = results;
        this.flushResults = flushResults;
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.executor = executor;
        this.log = log;
        job = load();
    }

    /** Drives the persisted job. */
    public void start() {
        kick();
    }

    /** Runs a step on the executor; does nothing without one. */
    public void kick() {
        final ScheduledExecutorService executor = this.executor;
        if (executor == null) return;
        executor.execute(this::run);
    }

    /**
     * An UPDATE_APP from the backend. A malformed command is logged and,
     * when it carries a well-formed commandId, reported as FAILED; nothing
     * else is done with it.
     *
     * <p>Without an executor the command is taken inline and no step runs.
     */
    public void onCommand(final String backendKey, final MachineCommand command) {
        final ScheduledExecutorService executor = this.executor;
        if (executor == null) {
            take(backendKey, command);
            return;
        }
        executor.execute(() -> {
            take(backendKey, command);
            run();
        });
    }

    private void take(final String backendKey, final MachineCommand command) {
        final UpdateJob received = UpdateJob.of(backendKey, command);
        if (received == null) {
            log.accept("[UpdateJobs.onCommand] " + backendKey
                + " sent an unusable UPDATE_APP (URL, or update block without sha256 / versionCode / packageName) — ignored: " + command);
            // Only a well-formed commandId is answered.
            final String commandId = command == null ? null : command.param("commandId");
            // Only an id of 1 to 64 letters, digits, '_' or '-' is reported back; any other
            // command gets no answer.
            if (commandId != null && commandId.trim().matches("[A-Za-z0-9_-]{1,64}"))
                results.report(backendKey, commandId.trim(), FAILED, "INVALID_COMMAND", null, null);
            return;
        }
        synchronized (this) {
            // The same commandId again keeps the current job and its progress untouched.
            if (job != null && job.commandId.equals(received.commandId)) return; // a replay
            if (job != null) {
                log.accept("[UpdateJobs.onCommand] a new UPDATE_APP replaces " + job.describe());
                // This closes while job still points to the old job, so its state file and files
                // are deleted before the new job is saved.
                close(job, FAILED, "SUPERSEDED");
            }
            // The wall clock time of receipt drives MAX_JOB_AGE_MILLIS for jobs without
            // notAfterMillis. It is persisted, so the age survives restarts.
            received.receivedAtMillis = wallMillis.getAsLong();
            job = received;
            // The backoff and the elapsed-clock marks belong to the replaced job and start over.
            retryMillis = RETRY_START_MILLIS;
            nextDownloadElapsed = 0;
            installStartedElapsed = 0;
            progressElapsed = 0;
            save();
            report(received, "RECEIVED");
        }
        log.accept("[UpdateJobs.onCommand] " + (received.checked() ? "checked" : "plain")
            + " update " + received.describe() + ", window " + window(received) + ", " + received.url);
    }

    public Snapshot snapshot() {
        final Snapshot snapshot = new Snapshot();
        final UpdateJob current = job;
        if (current != null) {
            snapshot.job = current.describe();
            snapshot.state = current.state;
            snapshot.notBeforeMillis = current.notBeforeMillis;
            snapshot.notAfterMillis = current.notAfterMillis;
            snapshot.lastError = current.lastError;
        }
        snapshot.lastResult = lastResult;
        return snapshot;
    }

    /** Run one step, then schedule the next one. */
    private void run() {
        // A failed step is retried after WAIT_MILLIS.
        long wait = WAIT_MILLIS;
        try {
            wait = step();
        } catch (Throwable e) {
            log.accept("[UpdateJobs.run] " + e);
        } finally {
            synchronized (scheduling) {
                if (pending != null) pending.cancel(false);
                // Only one follow-up run is ever scheduled. kick and onCommand add extra runs, and
                // each run cancels the earlier pending one. A wait of 0 still leaves at least one
                // second between steps.
                pending = executor.schedule(this::run, Math.max(wait, 1_000), TimeUnit.MILLISECONDS);
            }
        }
    }

    /** One step; returns how long to wait before the next one. */
    synchronized long step() {
        final UpdateJob current = job;
        if (current == null) return IDLE_MILLIS;

        final long now = wallMillis.getAsLong();
        // Read once, so that all checks of this step see the same version.
        final ApkInfo installed = env.installed();

        // A job in INSTALLING is judged only by afterInstall, so it is not expired in the middle
        // of an install.
        if ("INSTALLING".equals(current.state))
            return afterInstall(current, installed);
        if (reached(current, installed)) {
            close(current, INSTALLED, null);
            return IDLE_MILLIS;
        }
        // Past its window, or older than MAX_JOB_AGE_MILLIS without one.
        final boolean expired = current.notAfterMillis > 0
            ? now > current.notAfterMillis
            : now - current.receivedAtMillis > MAX_JOB_AGE_MILLIS;
        if (expired) {
            close(current, EXPIRED, null);
            return IDLE_MILLIS;
        }
        if ("RECEIVED".equals(current.state) || "DOWNLOADING".equals(current.state))
            return download(current);
        return installWhenReady(current, installed, now);
    }

    private long download(final UpdateJob current) {
        // This uses the elapsed clock, so changes to the wall clock neither skip nor stretch the
        // backoff.
        final long waitFor = nextDownloadElapsed - elapsedMillis.getAsLong();
        if (waitFor > 0) return waitFor;

        final File part = partFile(current);
        if (!apkDir.isDirectory() && !apkDir.mkdirs())
            return retryLater(current, "cannot create " + apkDir);
        // Room for the rest of the download plus the package once more.
        final long onDisk = part.isFile() ? part.length() : 0;
        // Example: a 100 MB package with 40 MB already in the part file needs 60 + 100 + 50 = 210
        // MB free. The rest of the download, the package once more and SPACE_MARGIN must all fit.
        final long needed = Math.max(0, current.size - onDisk) + current.size + SPACE_MARGIN;
        if (env.usableSpace(apkDir) < needed) {
            close(current, FAILED, "STORAGE");
            return IDLE_MILLIS;
        }

        if (!"DOWNLOADING".equals(current.state)) {
            current.state = "DOWNLOADING";
            save();
            report(current, "DOWNLOADING");
        }
        // Set once per job, so the first progress report comes one interval after the download
        // started.
        if (progressElapsed == 0) progressElapsed = elapsedMillis.getAsLong();
        try {
            fetch.resume(current.backendKey, current.url, part,
                downloaded -> progress(current, downloaded));
        } catch (SoftwareSource.Refused e) {
            // 410 means the offer is gone and ends the job as EXPIRED. Other refusals apart from
            // 403 and 404 are retried.
            if (e.status == 410) close(current, EXPIRED, null);
            // A missing or forbidden file will not come back.
            else if (e.status == 403 || e.status == 404) close(current, FAILED, "DOWNLOAD");
            else return retryLater(current, e.getMessage());
            return IDLE_MILLIS;
        } catch (BackendException e) {
            return retryLater(current, e.getMessage());
        } catch (RuntimeException e) {
            // Nothing a retry could fix.
            log.accept("[UpdateJobs.download] unusable download " + current.url + ": " + e);
            close(current, FAILED, "DOWNLOAD");
            return IDLE_MILLIS;
        }
        // A file shorter than announced is resumed later.
        if (current.size > 0 && part.length() < current.size)
            return retryLater(current, "short download " + part.length() + "/" + current.size);

        if (current.checked()) {
            final String digest = sha256(part);
            // sha256 returns an "error …" text on a read failure, which never matches, so it
            // counts as a mismatch.
            if (!current.sha256.equals(digest)) {
                current.checksumFailures++;
                current.lastError = "checksum " + digest;
                log.accept("[UpdateJobs.download] SHA-256 mismatch (" + current.checksumFailures
                    + "): expected " + current.sha256 + ", got " + digest);
                delete(part);
                // After three mismatches in a row the job fails. The count is persisted, so
                // restarts do not reset it.
                if (current.checksumFailures >= MAX_CHECKSUM_FAILURES) {
                    close(current, FAILED, "CHECKSUM");
                    return IDLE_MILLIS;
                }
                save();
                // A retry after a mismatch skips the backoff and leaves nextDownloadElapsed as it
                // was.
                return 1_000; // fetch again at once
            }
        }
        // Rename only once the part is known good.
        final File apk = apkFile(current);
        // The target is removed first because renameTo may fail when the target exists.
        delete(apk);
        if (!part.renameTo(apk))
            return retryLater(current, "rename " + part + " to " + apk);
        current.state = "DOWNLOADED";
        current.lastError = null;
        // A good download resets the backoff for any later failures.
        retryMillis = RETRY_START_MILLIS;
        save();
        report(current, "DOWNLOADED");
        log.accept("[UpdateJobs.download] downloaded" + (current.checked() ? " and verified " : " ")
            + current.describe());
        return 0;
    }

    /** A progress report, at most every {@link #PROGRESS_INTERVAL_MILLIS}. */
    private void progress(final UpdateJob current, final long downloaded) {
        final long now = elapsedMillis.getAsLong();
        if (now - progressElapsed < PROGRESS_INTERVAL_MILLIS) return;
        // No progress is sent at or past the full size; DOWNLOADED follows instead.
        if (current.size > 0 && downloaded >= current.size) return;
        progressElapsed = now;
        final String detail = progressDetail(downloaded, current.size);
        if (current.reportable)
            results.progress(current.backendKey, current.commandId, downloaded, current.size, detail);
        log.accept("[UpdateJobs.progress] " + detail + " " + current.describe());
    }

    /**
     * Progress text in megabytes; with a known size also a percentage,
     * capped at 99.
     */
    static String progressDetail(final long downloaded, final long size) {
        final String mb = String.format(Locale.ROOT, "%.1f", downloaded / 1048576d);
        // With an unknown size only the megabytes are shown.
        if (size <= 0) return mb + " MB";
        // Example: 512 MiB of 1024 MiB gives "50% 512.0/1024.0 MB". A file longer than announced
        // still shows at most 99%.
        return Math.min(99, downloaded * 100 / size) + "% " + mb + "/"
            + String.format(Locale.ROOT, "%.1f", size / 1048576d) + " MB";
    }

    private long retryLater(final UpdateJob current, final String error) {
        final long wait = retryMillis;
        // Doubles the wait from 30 s to 60 s, 120 s and so on, up to 15 minutes. The value
        // returned is the wait before doubling, so the first retry waits 30 s.
        retryMillis = Math.min(retryMillis * 2, RETRY_MAX_MILLIS);
        nextDownloadElapsed = elapsedMillis.getAsLong() + wait;
        current.lastError = error;
        save();
        log.accept("[UpdateJobs.retryLater] download failed (" + error + "), resumed in " + (wait / 1000) + " s");
        return wait;
    }

    private long installWhenReady(final UpdateJob current, final ApkInfo installed, final long now) {
        final File apk = apkFile(current);
        if (!apk.isFile()) {
            // If the package file is gone, the job goes back to downloading on the next step.
            current.state = "RECEIVED";
            save();
            return 0;
        }
        final String rejection = check(current, apk, installed);
        // No answer from the package manager: try again later.
        if (UNREADABLE.equals(rejection)) {
            log.accept("[UpdateJobs.installWhenReady] the package manager did not answer — again later");
            return WAIT_MILLIS;
        }
        if (rejection != null) {
            close(current, FAILED, rejection);
            return IDLE_MILLIS;
        }
        if (reached(current, installed)) {
            close(current, INSTALLED, null);
            return IDLE_MILLIS;
        }

        // notBeforeMillis of 0 means the window has no start.
        final boolean outsideWindow = current.notBeforeMillis > 0 && now < current.notBeforeMillis;
        // Idleness is asked only inside the window.
        final boolean idle = !outsideWindow && env.idle();
        if (outsideWindow || !idle) {
            if (!"WAITING".equals(current.state)) {
                current.state = "WAITING";
                save();
                report(current, "WAITING");
                log.accept("[UpdateJobs.installWhenReady] " + current.describe() + " waits: "
                    + (outsideWindow ? "window " + window(current) : "the machine is busy"));
            }
            // Waits at most WAIT_MILLIS and never past the window start. Example: window opens in
            // 10 s, so the wait is 10 s.
            return outsideWindow ? Math.min(current.notBeforeMillis - now, WAIT_MILLIS) : WAIT_MILLIS;
        }

        // Deliver INSTALLING before the install starts.
        flushResults.run();
        report(current, "INSTALLING");
        flushResults.run();
        // The machine may have become busy during the delivery.
        if (!env.idle()) {
            log.accept("[UpdateJobs.installWhenReady] a customer came — install postponed");
            current.reported = "INSTALLING";
            current.state = "WAITING";
            save();
            report(current, "WAITING");
            return WAIT_MILLIS;
        }
        // The state is persisted before the installer starts, so after a restart the job is judged
        // by afterInstall. installStartedElapsed is not persisted, so after a restart it is 0 and
        // an unreached target fails at once.
        current.state = "INSTALLING";
        current.installAttempts++;
        save();
        installStartedElapsed = elapsedMillis.getAsLong();
        log.accept("[UpdateJobs.installWhenReady] installing " + current.describe() + " from " + apk);
        boolean started;
        try {
            started = env.install(apk);
        } catch (RuntimeException e) {
            log.accept("[UpdateJobs.installWhenReady] install threw " + e);
            started = false;
        }
        if (!started) {
            installStartedElapsed = 0;
            close(current, FAILED, "INSTALL");
            return IDLE_MILLIS;
        }
        // The result is checked by afterInstall.
        return WAIT_MILLIS;
    }

    private long afterInstall(final UpdateJob current, final ApkInfo installed) {
        if (reached(current, installed)) {
            close(current, INSTALLED, null);
            return IDLE_MILLIS;
        }
        // The installer was started, the result may not have landed yet.
        if (installStartedElapsed > 0
            && elapsedMillis.getAsLong() - installStartedElapsed < INSTALL_SETTLE_MILLIS)
            return WAIT_MILLIS;
        installStartedElapsed = 0;
        log.accept("[UpdateJobs.afterInstall] still " + installed + " after the install");
        close(current, FAILED, "INSTALL");
        return IDLE_MILLIS;
    }

    /** The installation carries out what was asked for. */
    static boolean reached(final UpdateJob current, final ApkInfo installed) {
        // A versionCode of 0 means no target yet. A plain job gets its target only in check, and
        // until then it is never reached.
        return installed != null && current.versionCode > 0
            // Without a package name, the running package counts.
            && (current.packageName == null ? installed.packageName : current.packageName).equals(installed.packageName)
            && installed.versionCode == current.versionCode
            // The version name is checked only when given.
            && (current.versionName == null || current.versionName.equals(installed.versionName));
    }

    /**
     * Whether the file is the package that was asked for.
     *
     * @return {@code null} when all is in order — a rejection reason otherwise,
     *         or {@link #UNREADABLE} when the package manager has no answer,
     *         which is no reason to condemn the package.
     */
    private String check(final UpdateJob current, final File apk, final ApkInfo installed) {
        if (installed == null) return UNREADABLE;
        final ApkInfo file = env.inspect(apk);
        if (file == null) {
            log.accept("[UpdateJobs.check] no valid APK: " + apk);
            return "WRONG_PACKAGE";
        }
        // Without a package name in the command, the running package is expected.
        final String expectedName = current.packageName != null
            ? current.packageName : installed == null ? null : installed.packageName;
        // The file must be the running package and the one asked for.
        if (installed == null || !installed.packageName.equals(file.packageName)
            || !file.packageName.equals(expectedName)) {
            log.accept("[UpdateJobs.check] package mismatch: apk " + file.packageName
                + ", command " + current.packageName + ", running "
                + (installed == null ? "?" : installed.packageName));
            return "WRONG_PACKAGE";
        }
        // An APK without certificates is refused even if the running package also reports none.
        if (file.certificates.isEmpty() || !file.certificates.equals(installed.certificates)) {
            log.accept("[UpdateJobs.check] signing certificate mismatch: apk " + file.certificates
                + ", running " + installed.certificates);
            return "WRONG_PACKAGE";
        }
        // Only a checked job has a versionCode that the file must match.
        if (current.checked() && file.versionCode != current.versionCode) {
            log.accept("[UpdateJobs.check] versionCode mismatch: apk " + file.versionCode
                + ", command " + current.versionCode);
            return "WRONG_PACKAGE";
        }
        // A lower versionCode than the running one needs allowDowngrade; an equal one passes.
        if (file.versionCode < installed.versionCode && !current.allowDowngrade)
            return "DOWNGRADE_REFUSED";
        // Here only the package plus SPACE_MARGIN must fit, since the download is complete.
        if (env.usableSpace(apkDir) < current.size + SPACE_MARGIN) return "STORAGE";
        // A plain update takes its target from the downloaded file.
        if (!current.checked() && current.versionCode <= 0) {
            current.packageName = file.packageName;
            current.versionCode = file.versionCode;
            current.versionName = file.versionName;
            save();
        }
        return null;
    }

    private void close(final UpdateJob current, final String final_, final String reason) {
        // The version now installed is sent with an INSTALLED result.
        final ApkInfo installed = INSTALLED.equals(final_) ? env.installed() : null;
        // An installed package is archived.
        final File apk = apkFile(current);
        final File archive = installed == null ? null : env.archiveDir();
        // Archiving happens only for INSTALLED with an archive directory, and before the package
        // file is deleted below.
        if (archive != null && apk.isFile())
            ApkArchive.store(apk, installed.versionName, archive, env.usableSpace(archive), log);
        if (current.reportable)
            results.report(current.backendKey, current.commandId, final_, reason,
                installed == null ? null : installed.versionName,
                installed == null ? null : installed.versionCode);
        lastResult = final_ + (reason == null ? "" : " " + reason) + " " + current.describe();
        log.accept("[UpdateJobs.close] " + lastResult);
        // The files of a finished job are no longer needed.
        delete(partFile(current));
        delete(apk);
        // Only the current job clears the field and the state file, which keeps a replacement
        // job's file intact.
        if (job == current) {
            job = null;
            delete(stateFile);
        }
    }

    private void report(final UpdateJob current, final String state) {
        // Each state is reported once. reported is persisted, so a restart does not send it again.
        if (state.equals(current.reported)) return;
        current.reported = state;
        save();
        if (current.reportable)
            results.report(current.backendKey, current.commandId, state, null, null, null);
    }

    private File partFile(final UpdateJob current) { return new File(apkDir, current.commandId + ".apk.part"); }
    private File apkFile(final UpdateJob current) { return new File(apkDir, current.commandId + ".apk"); }

    private UpdateJob load() {
        if (!stateFile.isFile()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8)) {
            final UpdateJob loaded = GSON.fromJson(reader, UpdateJob.class);
            // A file without commandId, url or backendKey is treated as no job.
            if (loaded == null || loaded.commandId == null || loaded.url == null || loaded.backendKey == null)
                return null;
            return loaded;
        } catch (final IOException | RuntimeException e) {
            log.accept("[UpdateJobs.load] unreadable job: " + e);
            return null;
        }
    }

    private void save() {
        final UpdateJob current = job;
        if (current == null) return;
        final File dir = stateFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            log.accept("[UpdateJobs.save] cannot create " + dir);
            return;
        }
        // The job is written to a temporary file and then renamed, so a crash during the write
        // leaves the old file in place.
        final File tmp = new File(stateFile.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(current, writer);
        } catch (final IOException e) {
            log.accept("[UpdateJobs.save] failed: " + e.getMessage());
            return;
        }
        if (!tmp.renameTo(stateFile)) log.accept("[UpdateJobs.save] cannot rename " + tmp + " to " + stateFile);
    }

    private void delete(final File file) {
        if (file.exists() && !file.delete()) log.accept("[UpdateJobs.delete] cannot delete " + file);
    }

    static String sha256(final File file) {
        try (InputStream in = new FileInputStream(file)) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[65_536];
            // Reads until end of stream; read returns -1 there.
            for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (final IOException | NoSuchAlgorithmException e) {
            return "error " + e.getMessage();
        }
    }

    private static String window(final UpdateJob job) {
        return (job.notBeforeMillis == 0 ? "-" : Instant.ofEpochMilli(job.notBeforeMillis).toString())
            + " … "
            + (job.notAfterMillis == 0 ? "-" : Instant.ofEpochMilli(job.notAfterMillis).toString());
    }

    /** The machine side: files, package manager, installer and whether the machine is in use. */
    public interface Environment {
        /** {@code null} when the package manager does not answer. */
        ApkInfo installed();
        /** {@code null} on a file that is no readable APK. */
        ApkInfo inspect(File apk);
        /** No customer is using the machine. */
        boolean idle();
        long usableSpace(File dir);
        /** Hand the file to the installer; {@code false} when that failed. */
        boolean install(File apk);
        /** Where installed packages are archived; {@code null} for none. */
        File archiveDir();
    }

    /** A resumable download into {@code part}. */
    public interface Fetch {
        void resume(String backendKey, String url, File part, SoftwareSource.Progress progress)
            throws BackendException;
    }

    public static final class ApkInfo {
        public final Set<String> certificates;
        public final String packageName;
        public final String versionName;
        /**
         * Compared against the command's versionCode; a value of 0 in a command means none was
         * given.
         */
        public final long versionCode;

        public ApkInfo(final String packageName, final long versionCode, final String versionName,
                       final Set<String> certificates) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            // A null set becomes empty, so check's isEmpty and equals never see null.
            this.certificates = certificates == null ? Collections.emptySet() : certificates;
        }

        @Override
        public String toString() {
            return packageName + " " + versionName + " (" + versionCode + ")";
        }
    }

    /** The current job and the last result, for display. */
    public static final class Snapshot {
        public String job;
        public String lastError;
        public String lastResult;
        public long notAfterMillis;
        public long notBeforeMillis;
        public String state;
    }
}
