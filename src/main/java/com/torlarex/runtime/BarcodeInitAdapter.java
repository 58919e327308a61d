/*
 * Keeps the machine's article list current and reports on it as the `barcodeDatabase` parameter. A
 * read of any other parameter is answered at once as not verified. A read of this one starts a
 * background thread that syncs the catalog from the primary backend, using the current machine
 * session. It then posts a `ParameterReported` event judged by how many articles `BarcodeStore`
 * holds afterwards. The `running` flag allows one update at a time. When the DM catalog supplier
 * is given and the primary backend is "tomrobots", that supplier is called after the article sync
 * and its result is logged.
 */
package com.torlarex.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.ArticleCatalogSource;
import com.torlarex.backend.api.ArticleSyncResult;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import eu.velrabex.base.logging.RvmLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Answers {@code barcodeDatabase} — the article list that names a bottle at
 * deposit — by syncing it from the primary backend and reporting what
 * {@link BarcodeStore} holds afterwards.
 */
final class BarcodeInitAdapter implements HardwarePort {

    private static final String PARAMETER = "barcodeDatabase";

    /** Below this many articles the list is reported as implausible. */
    private static final long SUSPICIOUSLY_SMALL = 10;

    private final Consumer<Event> events;
    private final Supplier<MachineSession> session;
    private final Supplier<ActiveBackends> backends;
    private final Supplier<String> dmCatalog;
    private final AtomicBoolean running = new AtomicBoolean(false);

    BarcodeInitAdapter(Consumer<Event> events, Supplier<MachineSession> session,
                       Supplier<ActiveBackends> backends, Supplier<String> dmCatalog) {
        this.events = events;
        this.session = session;
        this.backends = backends;
        this.dmCatalog = dmCatalog;
    }

    BarcodeInitAdapter(Consumer<Event> events, Supplier<MachineSession> session,
                       Supplier<ActiveBackends> backends) {
        this(events, session, backends, null);
    }

    @Override
    public void read(String parameter) {
        if (!PARAMETER.equals(parameter)) {
            report(parameter, false, "not verified — the barcode adapter does not own this parameter");
            return;
        }

        // Only the caller that flips the flag starts a thread; a read that arrives during an
        // update gets no report of its own.
        if (!running.compareAndSet(false, true)) {
            // Already running.
            return;
        }
        // `read` returns at once; the sync and the report happen on this thread.
        new Thread(this::update, "barcode-update").start();
    }

    private void update() {
        try {
            runUpdate();
        } finally {
            // Cleared in `finally` so that an exception from the update cannot leave the flag set,
            // which would ignore every later read.
            running.set(false);
        }
    }

    private void runUpdate() {
        runArticleUpdate();

        // On the "tomrobots" backend the DM catalog is synced as well, over the same session.
        ActiveBackends selected = backends.get();
        // `dmCatalog` is null when the three-argument constructor was used, so the step is
        // skipped.
        if (dmCatalog != null && selected != null
                && "tomrobots".equals(selected.primary.key()) && session.get() != null) {
            try {
                // The supplier's text is only logged; if it throws, a warning is logged and the
                // article report already sent is untouched.
                RvmLogger.i("[BarcodeInitAdapter.runUpdate] " + dmCatalog.get());
            } catch (Throwable t) {
                RvmLogger.w("[BarcodeInitAdapter.runUpdate] DM catalog: " + t.getMessage());
            }
        }
    }

    private void runArticleUpdate() {
        ActiveBackends selected = backends.get();
        MachineSession credentials = session.get();

        ArticleCatalogSource catalog = selected == null ? null : selected.primary.articles();
        ArticleSyncResult synced = null;
        String backendName = selected == null ? "no backend" : (selected.primary.key() + " backend");
        String refusal = null;

        // A missing catalog or a missing session both count as a refusal; with no backend chosen
        // at all, the message says the login has not run.
        if (catalog == null || credentials == null) {
            refusal = selected == null
                    ? "no backend chosen — the machine login has not run"
                    : "the " + backendName + " serves no article list";
        } else {
            try {
                synced = catalog.sync(credentials);
            } catch (Throwable t) {
                // Some throwables carry no message, so their `toString` is used instead.
                refusal = t.getMessage() == null ? t.toString() : t.getMessage();
            }
        }

        // Whatever happened above, report the list the machine holds now.
        long articles = BarcodeStore.articleCount();
        // For example, 9 articles is implausible and 10 is plausible.
        boolean plausible = articles >= SUSPICIOUSLY_SMALL;

        if (refusal != null) {
            // Even after a failed sync, the satisfied flag follows the plausibility of the list
            // already stored.
            report(PARAMETER, plausible,
                    articles + " articles, version " + BarcodeStore.currentVersion()
                            + " — " + backendName + " update failed: " + refusal);
            return;
        }
        // Zero is tested before plausibility so that an empty list gets its own message.
        if (articles == 0) {
            report(PARAMETER, false, "empty — the machine knows no articles (" + backendName + ")");
            return;
        }
        if (!plausible) {
            report(PARAMETER, false,
                    "only " + articles + " articles — the list looks wrong (" + backendName + ")");
            return;
        }
        // Here `refusal` is null, so `sync` returned and its result is quoted.
        report(PARAMETER, true, synced + " from the " + backendName);
    }

    private void report(String parameter, boolean satisfied, String message) {
        // Posted on the caller's thread: the `read` thread for a foreign parameter, the
        // barcode-update thread otherwise.
        events.accept(new HardwareEvent.ParameterReported(parameter, satisfied, message));
    }
}
