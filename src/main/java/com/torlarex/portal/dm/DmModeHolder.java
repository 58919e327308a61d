package com.torlarex.portal.dm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Holder of the DM integration mode of the machine.
 *
 * <p>It reads the mode from the manifest (`dmMode`), refreshes it on the executor, persists
 * the last known mode to disk and exposes the configured mode.
 *
 * <p>An unreadable manifest leaves the configured mode where it is; only the
 * "last refresh / error" indicator shows it.
 */
public final class DmModeHolder {

    /** DM integration mode of the machine. */
    public enum Mode { LEGACY, SHADOW, CLOUD }

    /** Refresh interval of the manifest. */
    static final long REFRESH_MILLIS = 15 * 60 * 1000L;

    private final File file;
    private final DmClient client;
    private final ScheduledExecutorService executor;
    private final LongSupplier wallMillis;
    private final Consumer<String> log;

    /** Configured mode: from the persisted copy or the last refresh. */
    private volatile Mode mode;

    private volatile long refreshedAtMillis;
    private volatile String lastError;

    /** Fed with the fetched manifest after a successful refresh. */
    private volatile Consumer<JsonObject> manifestListener;

    /**
     * @param file     file for the persisted mode
     * @param client   client for the manifest
     * @param executor executor for {@link #start()} and {@link #refreshAsync()}; may be null
     * @param wallMillis timestamp source
     */
    public DmModeHolder(final File file, final DmClient client,
                        final ScheduledExecutorService executor,
                        final LongSupplier wallMillis, final Consumer<String> log) {
        this.file = file;
        this.client = client;
        this.executor = executor;
        this.wallMillis = wallMillis;
        this.log = log;
        this.mode = load();
    }

    /** Configured mode; never {@code null}. */
    public Mode configured() {
        return this.mode;
    }

    /** Timestamp of the last successful refresh; {@code 0} = never. */
    public long refreshedAtMillis() {
        return this.refreshedAtMillis;
    }

    /** Reason of the last failed refresh; {@code null} after a successful refresh. */
    public String lastError() {
        return this.lastError;
    }

    /**
     * Sets the callback for the manifest fetched by {@link #refresh()}. Not invoked by
     * {@link #apply}.
     */
    public void onManifest(final Consumer<JsonObject> listener) {
        this.manifestListener = listener;
    }

    /** Starts the periodic refresh on the executor (first run immediately, every 15 minutes). */
    public void start() {
        if (this.executor != null) {
            // With a fixed delay, runs never overlap on this schedule; an exception cannot cancel
            // the schedule because refreshQuietly catches it.
            this.executor.scheduleWithFixedDelay(this::refreshQuietly,
                0, REFRESH_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs a single refresh on the executor, outside {@link #start() the regular cycle}. */
    public void refreshAsync() {
        if (this.executor != null) {
            this.executor.execute(this::refreshQuietly);
        }
    }

    /**
     * Reads the manifest: updates the configured mode and the refresh indicator.
     * Propagates failures.
     *
     * @return {@code true} if a manifest was read, {@code false} if none is
     *     available ({@link #configured()} stays)
     */
    public boolean refresh() throws IOException {
        final JsonObject manifest = this.client.manifest();
        if (manifest == null) {
            return false;
        }
        apply(manifest);
        final Consumer<JsonObject> listener = this.manifestListener;
        if (listener != null) {
            listener.accept(manifest);
        }
        return true;
    }

    /** Manifest => configured mode and refresh indicator. */
    void apply(final JsonObject manifest) {
        final JsonElement node = manifest.get("dmMode");
        final Mode fetched = (node != null && node.isJsonPrimitive())
            ? parse(node.getAsString()) : null;
        // Any manifest that is read counts as a successful refresh and clears lastError, even when
        // it contains no usable dmMode.
        this.refreshedAtMillis = this.wallMillis.getAsLong();
        this.lastError = null;
        if (fetched == null) {
            /* no usable mode: keep the current one */
            this.log.accept("[DmModeHolder.apply] no usable dmMode in the manifest ("
                + node + "), keeping " + this.mode);
            return;
        }
        // The mode is persisted only when it changes, so an unchanged manifest does not rewrite
        // the file.
        if (fetched != this.mode) {
            this.log.accept("[DmModeHolder.apply] DM mode " + this.mode + " -> "
                + fetched + " (read only, does not decide)");
            this.mode = fetched;
            save(fetched);
        }
    }

    private void refreshQuietly() {
        try {
            refresh();
        } catch (final IOException | RuntimeException e) {
            /* indicator + log entry, the mode stays */
            this.lastError = e.getMessage();
            this.log.accept("[DmModeHolder.refreshQuietly] cannot read the manifest: "
                + e.getMessage() + ", keeping " + this.mode);
        }
    }

    /** Lenient parsing of the mode value; `null` if unusable. */
    static Mode parse(final String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // Matching ignores case and surrounding whitespace, so " cloud\n" parses as CLOUD; any
            // other unknown text gives null.
            return Mode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    private Mode load() {
        try {
            // A missing file, an unreadable one or an unknown value all fall back to LEGACY. This
            // keeps configured() from ever returning null.
            if (this.file.isFile()) {
                final Mode stored = parse(new String(
                    Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
                if (stored != null) {
                    return stored;
                }
            }
        } catch (final IOException e) {
            this.log.accept("[DmModeHolder.load] cannot read the mode file: " + e.getMessage());
        }
        /* without a stored mode: LEGACY */
        return Mode.LEGACY;
    }

    private void save(final Mode mode) {
        try {
            final File dir = this.file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Writing to a temporary file and then renaming it means readers see either the old
            // content or the new. renameTo may fail on some platforms when the target exists, and
            // such a failure is only logged.
            final File tmp = new File(this.file.getPath() + ".tmp");
            Files.write(tmp.toPath(), mode.name().getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(this.file)) {
                throw new IOException("rename " + tmp + " -> " + this.file);
            }
        } catch (final IOException e) {
            this.log.accept("[DmModeHolder.save] cannot save the mode: " + e.getMessage());
        }
    }
}
