/*
 * Keeps a machine's offline DM data in step with the server. A ticker, plus kicks on demand, runs
 * step() on the executor: it uploads pending offline acceptances, applies queued resync actions,
 * installs the base filter files the manifest lists, pulls the BLOCK and ADD deltas page by page
 * and posts a status report. Broker callbacks mostly set the volatile pullDue/statusDue flags or
 * the synchronized resync set and then kick, so the network work runs on executor threads. Backoff
 * and intervals use the monotonic elapsed clock, while timestamps for the store and stats() use
 * server time.
 */
package com.torlarex.portal.dm.offline;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.portal.broker.MachineMessage;
import com.torlarex.portal.identity.HttpTransport;
import com.torlarex.portal.identity.MachineApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * Everything the machine does for itself: keeps the base filter on disk, keeps the DM deltas, empties
 * the queue of offline acceptances onto the server, and sends the status that the server compares
 * with its own record.
 */
public final class DmSyncService {

    /**
     * The paths are relative to MachineApi; pull appends kind and from as query parameters to
     * CHANGES_PATH.
     */
    static final String CHANGES_PATH = "/api/v1/machine/dm/offline/changes";
    static final String UPLOAD_PATH = "/api/v1/machine/dm/offline-redemptions";
    static final String STATUS_PATH = "/api/v1/machine/dm/status";

    /** Most entries per upload. */
    static final int UPLOAD_BATCH = 500;

    /** Pull and status happen at least this often, even without a change. */
    static final long PERIOD_MILLIS = 15L * 60L * 1000L;
    /** A due status is sent no sooner than this after the last one. */
    static final long STATUS_MIN_GAP_MILLIS = 60L * 1000L;

    /** Most pages one pull reads before giving up. */
    static final int MAX_PAGES = 1000;

    /** Download only if the filesystem keeps this much room beyond the file. */
    static final long SPACE_MARGIN = 50L * 1024L * 1024L;

    /** How long to wait before again attempting to download a base filter that failed. */
    static final long RETRY_START_MILLIS = 60L * 1000L;
    /**
     * Upper bound for the doubling retry delay: after repeated failures the waits run 1, 2, 4, 8,
     * 16 and 32 minutes, then stay at 60.
     */
    static final long RETRY_MAX_MILLIS = 60L * 60L * 1000L;

    /** Delay between ticker runs. */
    static final long TICK_MILLIS = 30L * 1000L;

    /**
     * Used only to serialise the status report body; upload builds its JSON by hand.
     */
    private static final Gson GSON = new Gson();

    private final DmOfflineStore store;
    /**
     * Resolved anew on every step; a null result skips that step entirely.
     */
    private final Supplier<MachineApi> api;
    private final BaseDownloader downloader;
    /** Rereads the manifest. */
    private final Runnable reloadManifest;
    /** Whether offline DM is on; nothing is done otherwise. */
    private final BooleanSupplier active;
    private final BooleanSupplier brokerConnected;
    private final ScheduledExecutorService executor;
    /** Current time in server terms. */
    private final LongSupplier serverMillis;
    /** The clock that never goes backward; for intervals and retries. */
    private final LongSupplier elapsedMillis;
    private final Supplier<String> appVersion;
    /**
     * Returns the free bytes for a location; download passes it the parent directory, or the
     * target itself when there is none.
     */
    private final ToLongFunction<File> usableSpace;
    private final Consumer<String> log;

    /**
     * Action names from DM_RESYNC messages and from mismatching status replies. Broker threads add
     * to it and applyResync drains it under the set's own lock, so a repeated action collapses
     * into one.
     */
    private final Set<String> resync = Collections.synchronizedSet(new HashSet<String>());

    // Both are due right after start.
    private volatile boolean pullDue = true;
    private volatile boolean statusDue = true;
    /** Interval bookkeeping on the monotonic clock; half of Long.MIN_VALUE so differences cannot overflow. */
    private volatile long lastPullElapsed = Long.MIN_VALUE / 2;
    private volatile long lastStatusElapsed = Long.MIN_VALUE / 2;
    /**
     * Starting at the sentinel means the first base install is never held back; onManifest and
     * RELOAD_BASE put it back to this value.
     */
    private volatile long baseRetryAtElapsed = Long.MIN_VALUE / 2;
    /**
     * Doubles after each failed install, up to RETRY_MAX_MILLIS, and goes back to
     * RETRY_START_MILLIS after a success or a new build.
     */
    private volatile long baseRetryMillis = RETRY_START_MILLIS;
    /**
     * Defaults to false, so the first step that finds the broker connected counts as a reconnect.
     */
    private volatile boolean wasConnected;
    /**
     * The keyVersion/fileFormat text last logged; a different unsupported format is logged again.
     */
    private volatile String unsupportedLogged;

    // Reported by stats().
    private volatile long lastPullAtMillis;
    private volatile long lastStatusAtMillis;
    /**
     * Null until the first status report that got HTTP 200.
     */
    private volatile Boolean lastStatusMatch;
    private volatile String lastMismatch;
    private volatile String lastUpload;
    private volatile String lastError;
    private volatile long lastErrorAtMillis;
    /**
     * The .part file being written; stats() reads its length for progress. installBase clears it
     * on every exit.
     */
    private volatile File downloading;
    private volatile long downloadTotal = -1;

    /**
     * Only stores the collaborators; nothing runs until start() or kick().
     */
    public DmSyncService(DmOfflineStore store, Supplier<MachineApi> api, BaseDownloader downloader,
            Runnable reloadManifest, BooleanSupplier active, BooleanSupplier brokerConnected,
            ScheduledExecutorService executor, LongSupplier serverMillis, LongSupplier elapsedMillis,
            Supplier<String> appVersion, ToLongFunction<File> usableSpace, Consumer<String> log) {
        this.store = store;
        this.api = api;
        this.downloader = downloader;
        this.reloadManifest = reloadManifest;
        this.active = active;
        this.brokerConnected = brokerConnected;
        this.executor = executor;
        this.serverMillis = serverMillis;
        this.elapsedMillis = elapsedMillis;
        this.appVersion = appVersion;
        this.usableSpace = usableSpace;
        this.log = log;
    }

    /** Starts the ticker. It checks only every thirty seconds what is due. */
    public void start() {
        // First run after five seconds. stepQuietly catches runtime exceptions, because a periodic
        // task that throws would get no further executions from the executor.
        executor.scheduleWithFixedDelay(this::stepQuietly, 5_000L, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Runs a step right away, without waiting for the next tick. */
    public void kick() {
        // Goes through the same executor and error handling as the ticker.
        executor.execute(this::stepQuietly);
    }

    /** The payload carries the whole DM manifest. */
    public void onManifest(JsonObject payload) {
        try {
            // If parsing throws, nothing is stored and the catch below records the error.
            OfflineManifest next = OfflineManifest.of(payload);
            store.setManifest(next);
            // When the store already holds this build, nothing more happens; otherwise the retry
            // state is reset and a step is started.
            if (!store.holds(next)) {
                log.accept("[DmSyncService.onManifest] the manifest asks for build " + next.buildId
                        + " (machine has " + store.versions().baseBuildId + ")");
                // A new filter: do not wait because of the older failure.
                baseRetryAtElapsed = Long.MIN_VALUE / 2;
                baseRetryMillis = RETRY_START_MILLIS;
                kick();
            }
        } catch (RuntimeException e) {
            error("[DmSyncService.onManifest] cannot keep the manifest: " + e);
        }
    }

    /**
     * Exceptions from onChanges reach the caller.
     */
    public void onBlocks(MachineMessage msg) {
        onChanges(msg, DmOfflineStore.Kind.BLOCK);
    }

    public void onAdds(MachineMessage msg) {
        onChanges(msg, DmOfflineStore.Kind.ADD);
    }

    /** The offline base filter itself has changed. The machine takes this from the manifest, not from the message itself. */
    public void onBaseFilter(MachineMessage msg) {
        if (active.getAsBoolean()) {
            // The message payload is not read; only the manifest is reread.
            reloadManifest.run();
        }
    }

    public void onResync(MachineMessage msg) {
        if (!active.getAsBoolean()) {
            return;
        }
        // A missing or non-object payload reaches OfflineManifest.arr as null.
        JsonObject payload = msg.payload != null && msg.payload.isJsonObject() ? msg.payload.getAsJsonObject() : null;
        for (JsonElement action : OfflineManifest.arr(payload, "actions")) {
            if (action.isJsonPrimitive()) {
                // Only primitive elements are taken as action names; objects and arrays are
                // skipped.
                resync.add(action.getAsString());
            }
        }
        // The logged set also includes actions queued earlier and not yet applied.
        log.accept("[DmSyncService.onResync] DM_RESYNC actions=" + resync);
        kick();
    }

    // --- push ----------------------------------------------------------

    private void onChanges(MachineMessage msg, DmOfflineStore.Kind kind) {
        if (!active.getAsBoolean()) {
            return;
        }
        // A missing payload throws before anything is stored, and unlike a failure inside apply it
        // does not schedule a pull.
        JsonObject payload = msg.payload != null && msg.payload.isJsonObject() ? msg.payload.getAsJsonObject() : null;
        if (payload == null) {
            throw new IllegalArgumentException("payload missing");
        }
        try {
            // Absent "from" and "to" default to -1. Targets are passed only for ADD and only when
            // present, and the boolean is false here but true in pull.
            DmOfflineStore.Applied result = store.apply(kind,
                    OfflineManifest.number(payload, "from", -1L),
                    OfflineManifest.number(payload, "to", -1L),
                    OfflineManifest.arr(payload, "entries"),
                    kind == DmOfflineStore.Kind.ADD && payload.has("targets")
                            ? OfflineManifest.arr(payload, "targets") : null,
                    false,
                    serverMillis.getAsLong());
            // A gap forces a pull at once. Otherwise stored entries only mark the status due,
            // which still waits STATUS_MIN_GAP_MILLIS after the last report.
            if (result.gap) {
                log.accept("[DmSyncService.onChanges] push " + kind + " from=" + OfflineManifest.number(payload, "from", -1L)
                        + " after the machine's seq=" + store.seq(kind) + ": gap, pulling");
                pullDue = true;
                kick();
            } else if (result.entries > 0) {
                statusDue = true;
            }
            // Checked independently of the gap, so a push can both force a pull and reread the
            // manifest.
            if (result.productChanged) {
                reloadManifest.run();
            }
        } catch (RuntimeException firstFailure) {
            // Whatever got stored, a pull brings the machine back in line.
            pullDue = true;
            kick();
            // Rethrown after scheduling the pull, so the broker caller still sees the failure.
            throw firstFailure;
        }
    }

    // --- pull and upload -----------------------------------------------

    private void stepQuietly() {
        try {
            // step declares no checked exceptions, so catching RuntimeException covers every
            // failure that leaves it.
            step();
        } catch (RuntimeException e) {
            error("[DmSyncService.step] sync failed: " + e);
        }
    }

    void step() {
        boolean connected = brokerConnected.getAsBoolean();
        // Checked before the active test, so wasConnected stays current while offline DM is off;
        // the flags set here wait until it turns on.
        if (connected && !wasConnected) {
            // After a reconnect, pull and report right away.
            pullDue = true;
            statusDue = true;
        }
        wasConnected = connected;

        if (!active.getAsBoolean()) {
            return;
        }
        // This local shadows the field for the rest of the step.
        MachineApi api = this.api.get();
        if (api == null) {
            return;
        }
        OfflineManifest manifest = store.manifest();
        if (manifest == null) {
            // The step ends here; a later tick finds the manifest if the reload stored one.
            reloadManifest.run();
            return;
        }
        // When the format is unsupported, no upload, pull or status happens.
        if (!manifest.formatSupported()) {
            // The filter's format is unknown to this version; logged once per format.
            String seen = "keyVersion=" + manifest.keyVersion + " fileFormat=" + manifest.fileFormat;
            if (!seen.equals(unsupportedLogged)) {
                unsupportedLogged = seen;
                log.accept("[DmSyncService.step] the manifest's " + seen
                        + " is unknown to this version, offline DM off");
            }
            return;
        }

        // Uploads go out even while the base filter is missing.
        upload(api);

        // Runs before the base check, so a RELOAD_BASE reset of the retry time already counts in
        // this step.
        applyResync();

        long elapsed = elapsedMillis.getAsLong();
        if (!store.holds(manifest)) {
            // Example: a failure at elapsed 100000 with a 60000 delay sets the next try to 160000
            // and the next delay to 120000.
            if (elapsed < baseRetryAtElapsed) {
                return;
            }
            // While the base is not held, every step ends here or in the failure branch, with no
            // pull or status.
            if (!installBase(manifest)) {
                baseRetryAtElapsed = elapsed + baseRetryMillis;
                baseRetryMillis = Math.min(baseRetryMillis * 2, RETRY_MAX_MILLIS);
                return;
            }
            baseRetryMillis = RETRY_START_MILLIS;
            // The delta is meaningful now against a fresh base.
            pullDue = true;
            statusDue = true;
        }

        // The sentinel makes the first difference huge, so the first step always pulls. After a
        // pull at elapsed 1,000,000 the next periodic pull comes at 1,900,000.
        if (pullDue || elapsed - lastPullElapsed >= PERIOD_MILLIS) {
            pullDue = false;
            // ADD is pulled only if BLOCK succeeded; a BLOCK pull that succeeded keeps its
            // progress, because the seq lives in the store.
            if (!pull(api, DmOfflineStore.Kind.BLOCK) || !pull(api, DmOfflineStore.Kind.ADD)) {
                // A failed pull is tried again on the next tick.
                pullDue = true;
                return;
            }
            // Taken after the pull, so a long pull does not shorten the next interval.
            lastPullElapsed = elapsedMillis.getAsLong();
            lastPullAtMillis = serverMillis.getAsLong();
        }

        // The clock is read again because the pull may have taken a while.
        long now = elapsedMillis.getAsLong();
        // Example: a due status 30 s after the last report waits for a later tick; at 60 s it is
        // sent. A status that is not due still goes out every 15 minutes.
        if ((statusDue && now - lastStatusElapsed >= STATUS_MIN_GAP_MILLIS)
                || now - lastStatusElapsed >= PERIOD_MILLIS) {
            // Cleared before sending; statusReport sets it again on failure.
            statusDue = false;
            statusReport(api, true);
        }
    }

    /** Carries out the queued resync actions. */
    private void applyResync() {
        Set<String> actions;
        // Copying and clearing under the set's own lock means an action added meanwhile lands in
        // the next round and is not lost.
        synchronized (resync) {
            actions = new HashSet<>(resync);
            resync.clear();
        }
        if (actions.isEmpty()) {
            return;
        }
        // Unrecognised action names are dropped, but they still mark the pull and status as due
        // below.
        if (actions.contains("RELOAD_BASE")) {
            reloadManifest.run();
            baseRetryAtElapsed = Long.MIN_VALUE / 2;
        }
        if (actions.contains("RESYNC_ADDS")) {
            store.resetToBase(DmOfflineStore.Kind.ADD);
        }
        if (actions.contains("RESYNC_BLOCKS")) {
            store.resetToBase(DmOfflineStore.Kind.BLOCK);
        }
        // Any non-empty set of actions makes both due, even when only a reset was asked for.
        pullDue = true;
        statusDue = true;
    }

    /**
     * Gets the files the manifest asks for, reusing held or cached copies, and installs them.
     * Returns false on failure.
     */
    boolean installBase(OfflineManifest manifest) {
        // Keyed by targetId in manifest order; a repeated targetId replaces the earlier file but
        // keeps its first position.
        Map<Long, File> chosen = new LinkedHashMap<>();
        try {
            for (OfflineManifest.BaseFile legacy : manifest.files) {
                // One bad entry aborts the whole install, so nothing is installed and the backoff
                // applies.
                if (legacy.path == null || legacy.sha256 == null) {
                    throw new IOException("manifest file of target " + legacy.targetId + " without path or sha256");
                }
                // A file already held is reused.
                File held = store.heldFile(legacy.targetId, legacy.sha256);
                if (held != null) {
                    chosen.put(legacy.targetId, held);
                    continue;
                }
                File cached = store.baseFile(legacy.targetId, legacy.sha256);
                // A cached copy is reused only after its full hash matches; otherwise download
                // writes over it.
                if (cached.isFile() && legacy.sha256.equals(sha256(cached))) {
                    chosen.put(legacy.targetId, cached);
                    continue;
                }
                // Downloads into the same path the cache lookup used, so a later install finds it
                // there.
                chosen.put(legacy.targetId, download(legacy, cached));
            }
            // Reached only once every listed file is resolved.
            store.installBase(manifest, chosen);
            // Leftover .part files in the base directory are removed only after a successful
            // install.
            deleteParts();
            return true;
        } catch (BaseDownloader.HttpStatusException e) {
            error("[DmSyncService.installBase] base filter download HTTP " + e.code + ", retrying later");
            if (e.code == 404 || e.code == 410) {
                // The file is gone at that address: the manifest must be read anew.
                reloadManifest.run();
            }
            return false;
        } catch (IOException | RuntimeException e) {
            error("[DmSyncService.installBase] base filter: " + e.getMessage());
            return false;
        } finally {
            // Runs on success and failure alike, so stats() stops showing progress.
            downloading = null;
            downloadTotal = -1;
        }
    }

    private File download(OfflineManifest.BaseFile legacy, File target) throws IOException {
        File dir = target.getParentFile();
        // A missing directory is created first; failing that, the download is refused.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File part = new File(target.getPath() + ".part");
        // Resumes from an existing .part. Example: a 200 MB file with 150 MB held leaves 50 MB, so
        // 100 MB free is needed with the margin. Math.max keeps this from going negative when the
        // part is larger.
        long remaining = Math.max(0, legacy.size - (part.isFile() ? part.length() : 0));
        long room = usableSpace.applyAsLong(dir == null ? target : dir);
        // The message uses whole megabytes (integer division), so it can understate both values.
        if (room < remaining + SPACE_MARGIN) {
            throw new IOException("not enough storage for target " + legacy.targetId + ": "
                    + room / (1024 * 1024) + " MB free, " + (remaining + SPACE_MARGIN) / (1024 * 1024) + " MB needed");
        }

        downloading = part;
        downloadTotal = legacy.size;
        log.accept("[DmSyncService.download] base filter target=" + legacy.targetId + " "
                + legacy.size + " bytes" + (part.isFile() ? ", resuming from " + part.length() : ""));
        // The downloader writes into the part file, and the hash is checked only after it returns.
        downloader.download(legacy.path, part);

        String actual = sha256(part);
        if (!legacy.sha256.equals(actual)) {
            // A part with the wrong hash is deleted so the next attempt starts from zero instead
            // of resuming bad bytes.
            if (!part.delete()) {
                log.accept("[DmSyncService.download] cannot delete " + part);
            }
            throw new IOException("SHA-256 of target " + legacy.targetId + " is " + actual
                    + ", manifest says " + legacy.sha256);
        }
        // Remove an old copy before renaming the part into place.
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        // When the rename fails, the verified part stays in place for a later attempt.
        if (!part.renameTo(target)) {
            throw new IOException("rename " + part + " -> " + target);
        }
        return target;
    }

    private void deleteParts() {
        // listFiles returns null when the directory is missing or unreadable.
        File[] files = store.baseDir().listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().endsWith(".part") && !f.delete()) {
                log.accept("[DmSyncService.deleteParts] cannot delete " + f);
            }
        }
    }

    /** Pulls the delta of one kind page by page. {@code complete=false} means another page follows. */
    boolean pull(MachineApi api, DmOfflineStore.Kind kind) {
        // Summed over all pages for the final log line and for statusDue.
        int applied = 0;
        boolean resetTried = false;
        try {
            for (int page = 0; page < MAX_PAGES; page++) {
                // Read again on every page because apply, or a reset to the base, moves the stored
                // seq.
                long since = store.seq(kind);
                HttpTransport.Response reply = api.get(CHANGES_PATH + "?kind=" + kind + "&from=" + since);
                // Only the first 409 resets; a second one falls into the non-200 branch and fails.
                // The retry uses up one of the MAX_PAGES pages.
                if (reply.code == 409 && !resetTried) {
                    // The machine is ahead of the server: start again from the base, once.
                    log.accept("[DmSyncService.pull] pull " + kind + " from=" + since
                            + " answered 409 (machine ahead), reset to the base and pull again");
                    store.resetToBase(kind);
                    resetTried = true;
                    continue;
                }
                if (reply.code != 200) {
                    error("[DmSyncService.pull] pull " + kind + " HTTP " + reply.code + " " + shorten(reply.body));
                    return false;
                }
                // A body that is not a JSON object throws here and ends up in the catch below.
                JsonObject payload = new JsonParser().parse(reply.body).getAsJsonObject();
                // Missing "from" or "to" defaults to the requested seq.
                DmOfflineStore.Applied result = store.apply(kind,
                        OfflineManifest.number(payload, "from", since),
                        OfflineManifest.number(payload, "to", since),
                        OfflineManifest.arr(payload, "entries"),
                        null,
                        true,
                        serverMillis.getAsLong());
                applied += result.entries;
                if (result.productChanged) {
                    reloadManifest.run();
                }
                // Entries applied on earlier pages stay stored; only this pull reports failure.
                if (result.gap) {
                    error("[DmSyncService.pull] the answer to pull " + kind + " starts at "
                            + OfflineManifest.number(payload, "from", -1L) + ", the machine is at " + since);
                    return false;
                }
                JsonElement complete = payload.get("complete");
                // Only an explicit false continues; a missing or non-primitive "complete" ends the
                // pull.
                if (complete != null && complete.isJsonPrimitive() && !complete.getAsBoolean()) {
                    continue;
                }
                if (applied > 0) {
                    log.accept("[DmSyncService.pull] pull " + kind + " applied " + applied + ", seq=" + store.seq(kind));
                    statusDue = true;
                }
                return true;
            }
            // Reached only when every page asked for more or was a retried 409.
            error("[DmSyncService.pull] pull " + kind + " over " + MAX_PAGES + " pages");
        } catch (IOException | RuntimeException e) {
            error("[DmSyncService.pull] pull " + kind + ": " + e.getMessage());
        }
        return false;
    }

    /** Sends the status and acts on what it replies; resyncs at most once per call chain. */
    void statusReport(MachineApi api, boolean mayResync) {
        // LinkedHashMap keeps the body keys in insertion order: machineTime, appVersion, the
        // store's fields, then offline.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("machineTime", Instant.ofEpochMilli(serverMillis.getAsLong()).toString());
        body.put("appVersion", appVersion.get());
        body.putAll(store.statusFields());
        DmOfflineStore.Snapshot counts = store.snapshot();
        Map<String, Object> offline = new LinkedHashMap<>();
        offline.put("acceptances", counts.acceptances);
        // Cents become currency units, e.g. 12345 becomes 123.45.
        offline.put("value", counts.valueCents / 100.0);
        offline.put("pendingUploads", counts.pendingUploads);
        body.put("offline", offline);

        try {
            HttpTransport.Response reply = api.post(STATUS_PATH,
                    GSON.toJson(body).getBytes(StandardCharsets.UTF_8), true);
            if (reply.code != 200) {
                error("[DmSyncService.statusReport] status report HTTP " + reply.code + " " + shorten(reply.body));
                // lastStatusElapsed is left unchanged, so the gap counts from the last successful
                // report and the next tick usually retries.
                statusDue = true;
                return;
            }
            lastStatusElapsed = elapsedMillis.getAsLong();
            lastStatusAtMillis = serverMillis.getAsLong();
            JsonObject verdict = new JsonParser().parse(reply.body).getAsJsonObject();
            JsonElement match = verdict.get("match");
            // A missing or non-primitive "match" counts as a mismatch.
            boolean matched = match != null && match.isJsonPrimitive() && match.getAsBoolean();
            lastStatusMatch = matched;
            lastMismatch = matched ? null : OfflineManifest.text(verdict, "mismatch");
            if (matched) {
                // Uses the snapshot taken before the post, not a fresh count.
                if (counts.pendingUploads == 0) {
                    // Record contact only when nothing is waiting for upload.
                    store.contact();
                }
                return;
            }

            List<String> actions = new ArrayList<>();
            for (JsonElement action : OfflineManifest.arr(verdict, "actions")) {
                if (action.isJsonPrimitive()) {
                    actions.add(action.getAsString());
                }
            }
            log.accept("[DmSyncService.statusReport] status report does not match: " + lastMismatch
                    + " actions=" + actions);
            // The follow-up report passes false, so a second mismatch is only logged.
            if (!mayResync) {
                return;
            }
            // Queued together with anything already in the set and applied at once.
            resync.addAll(actions);
            applyResync();

            OfflineManifest current = store.manifest();
            // Pulling is skipped while the base is missing, because step installs it first.
            if (current != null && !store.holds(current)) {
                // The base download comes first; the next step takes care of it.
                return;
            }
            // Updates the pull bookkeeping just as step does; the recursion is at most two deep.
            if (pull(api, DmOfflineStore.Kind.BLOCK) && pull(api, DmOfflineStore.Kind.ADD)) {
                pullDue = false;
                lastPullElapsed = elapsedMillis.getAsLong();
                lastPullAtMillis = serverMillis.getAsLong();
                // Report once more, without another resync, otherwise it never ends.
                statusReport(api, false);
            }
        } catch (IOException | RuntimeException e) {
            // Failures of the nested report are caught in that call, so only this call's own
            // errors land here.
            error("[DmSyncService.statusReport] status report: " + e.getMessage());
            statusDue = true;
        }
    }

    /** Uploads the pending offline acceptances batch by batch. */
    void upload(MachineApi api) {
        // Loops until the store returns no batch or an error stops it; refused batches go on to
        // the next one.
        for (;;) {
            List<DmOfflineStore.Pending> batch = store.pending(UPLOAD_BATCH);
            if (batch.isEmpty()) {
                return;
            }
            // The stored bodies are spliced in unchanged, each expected to hold one JSON object.
            StringBuilder body = new StringBuilder("{\"redemptions\":[");
            // Results are matched back by depositId and code.
            Map<String, Long> byDeposit = new HashMap<>();
            for (int i = 0; i < batch.size(); i++) {
                DmOfflineStore.Pending pending = batch.get(i);
                if (i > 0) {
                    body.append(',');
                }
                body.append(pending.body);
                JsonObject copy = new JsonParser().parse(pending.body).getAsJsonObject();
                // The key is depositId and code joined by '|'. A later pending entry with the same
                // pair replaces the earlier one in the map, and the earlier one then gets the
                // NO_RESULT default.
                byDeposit.put(OfflineManifest.text(copy, "depositId") + '|' + OfflineManifest.text(copy, "code"), pending.id);
            }
            body.append("]}");
            try {
                HttpTransport.Response reply = api.post(UPLOAD_PATH, body.toString().getBytes(StandardCharsets.UTF_8), true);
                if (reply.code == 400 || reply.code == 422) {
                    // A refused batch is marked with the HTTP code so it is not sent again.
                    Map<Long, String[]> verdicts = new LinkedHashMap<>();
                    for (DmOfflineStore.Pending pending : batch) {
                        verdicts.put(pending.id, new String[] {"HTTP_" + reply.code, shorten(reply.body)});
                    }
                    store.markSent(verdicts, serverMillis.getAsLong());
                    error("[DmSyncService.upload] offline acceptance upload refused HTTP " + reply.code
                            + " " + shorten(reply.body) + " (" + batch.size() + " entries)");
                    continue;
                }
                // Any other status ends this upload, and the batch stays pending for the next
                // step.
                if (reply.code != 200) {
                    error("[DmSyncService.upload] offline acceptance upload HTTP " + reply.code + " " + shorten(reply.body));
                    return;
                }
                Map<Long, String[]> verdicts = new LinkedHashMap<>();
                Map<String, Integer> tally = new LinkedHashMap<String, Integer>();
                for (JsonElement el : OfflineManifest.arr(new JsonParser().parse(reply.body).getAsJsonObject(), "results")) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject result = el.getAsJsonObject();
                    String code = OfflineManifest.text(result, "code");
                    String deposit = OfflineManifest.text(result, "depositId");
                    Long id = byDeposit.get(deposit + '|' + code);
                    String outcome = OfflineManifest.text(result, "outcome");
                    String reason = OfflineManifest.text(result, "reason");
                    // Every result is counted, including those matched to no pending id.
                    tally.merge(outcome, 1, Integer::sum);
                    // Only the first eight hex characters of the DmKeys value are logged; a null
                    // code is hashed as the empty string.
                    log.accept("[DmSyncService.upload] offline acceptance code#"
                            + DmKeys.hex64(DmKeys.key(code == null ? "" : code)).substring(0, 8)
                            + " depositId=" + deposit + " -> " + outcome + (reason == null ? "" : " " + reason));
                    if (id != null) {
                        verdicts.put(id, new String[] {outcome, reason});
                    }
                }
                // Entries without a result are marked NO_RESULT.
                for (DmOfflineStore.Pending pending : batch) {
                    verdicts.putIfAbsent(pending.id, new String[] {"NO_RESULT", null});
                }
                store.markSent(verdicts, serverMillis.getAsLong());
                // The batch size followed by the count per outcome string.
                lastUpload = batch.size() + " -> " + tally;
                // Contact is recorded only once the store reports nothing pending.
                if (store.pendingCount() == 0) {
                    store.contact();
                }
            } catch (IOException | RuntimeException e) {
                error("[DmSyncService.upload] offline acceptance upload: " + e.getMessage());
                return;
            }
        }
    }

    // --- status --------------------------------------------------------

    public Stats stats() {
        Stats stats = new Stats();
        // Each field is read on its own, so the copy is not one atomic moment.
        stats.active = active.getAsBoolean();
        stats.lastPullAtMillis = lastPullAtMillis;
        stats.lastStatusAtMillis = lastStatusAtMillis;
        stats.lastStatusMatch = lastStatusMatch;
        stats.lastMismatch = lastMismatch;
        stats.lastUpload = lastUpload;
        stats.lastError = lastError;
        stats.lastErrorAtMillis = lastErrorAtMillis;
        // Copied to a local because installBase may clear the field at any time.
        File part = downloading;
        if (part != null) {
            stats.downloadBytes = part.isFile() ? part.length() : 0;
            stats.downloadTotal = downloadTotal;
        }
        return stats;
    }

    public DmOfflineStore store() {
        return store;
    }

    /** Remembers the error for stats() and logs it. */
    private void error(String message) {
        // Only the latest error is kept.
        lastError = message;
        lastErrorAtMillis = serverMillis.getAsLong();
        log.accept(message);
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Lowercase hex, compared case-sensitively with the manifest's value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required of every Java platform, so this wrap is not expected to run.
            throw new IOException(e);
        }
    }

    private static String shorten(String s) {
        if (s == null) {
            return "";
        }
        // Bodies longer than 120 characters are cut to 120 plus an ellipsis.
        return s.length() > 120 ? s.substring(0, 120) + "…" : s;
    }

    /** Snapshot of the sync state; only copies. */
    public static final class Stats {
        public boolean active;
        public long lastPullAtMillis;
        public long lastStatusAtMillis;
        public Boolean lastStatusMatch;
        public String lastMismatch;
        public String lastUpload;
        public String lastError;
        public long lastErrorAtMillis;
        /** {@code -1} when there is no download running. */
        public long downloadBytes = -1;
        /**
         * The expected size from the manifest entry, set only while a download runs.
         */
        public long downloadTotal = -1;
    }
}
