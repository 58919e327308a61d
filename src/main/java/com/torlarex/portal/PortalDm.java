/*
 * Builds and wires the DM code parts around one single-threaded daemon executor. The client, the
 * mode holder, the sync service and the commit flush loop all schedule onto it, so their tasks run
 * one at a time. The construction order matters: the client is made before the mode holder it must
 * notify, so a one-slot array lets its callback reach the holder once that is set. Callers
 * register the dispatcher handlers, call start, and hand codes() to whoever checks scanned codes.
 */
package com.torlarex.portal;

import android.os.SystemClock;

import com.torlarex.backend.api.DmCodeCheck;
import com.torlarex.portal.broker.MessageDispatcher;
import com.torlarex.portal.dm.CommitQueue;
import com.torlarex.portal.dm.DmClient;
import com.torlarex.portal.dm.DmDecider;
import com.torlarex.portal.dm.DmModeHolder;
import com.torlarex.portal.dm.offline.BaseDownloader;
import com.torlarex.portal.dm.offline.DmOfflineStore;
import com.torlarex.portal.dm.offline.DmSyncService;
import com.torlarex.portal.dm.offline.Sql;
import com.torlarex.portal.identity.EnrolledIdentity;
import com.torlarex.portal.identity.MachineApi;
import com.torlarex.portal.identity.ServerClock;

import java.io.File;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The portal's DM codes: the decider asks the portal to reserve each scanned code (through the
 * enrolled identity's API) and decides from the offline store when the portal cannot answer; the
 * commit queue delivers commits and releases, the mode holder keeps the configured mode from the
 * manifest, the sync service keeps the offline store (base filter, add and block sets, offline
 * redemptions) in line with the portal. All of it runs on one daemon thread.
 */
final class PortalDm {

    /** How often the commit queue is looked at while it has nothing due. */
    private static final long FLUSH_IDLE_MILLIS = 60_000L;

    private final EnrolledIdentity identity;
    private final BooleanSupplier online;
    private final Consumer<String> log;
    private final ScheduledExecutorService executor;
    private final CommitQueue queue;
    private final DmModeHolder modes;
    private final DmDecider decider;
    private final DmSyncService sync;
    private final DmCodeCheck codes;
    /**
     * It is read and written only inside the synchronized start, which is why it needs no
     * volatile.
     */
    private boolean started;

    /**
     * @param dir         where the queue and the mode are kept
     * @param enabled     whether the portal backend is switched on
     * @param deviceCode  the machine's device code, which the offline targets name
     * @param online      whether the broker link is up, the sign of being online
     */
    PortalDm(File dir, EnrolledIdentity identity, ServerClock clock, BooleanSupplier enabled,
             Supplier<String> deviceCode, Supplier<String> appVersion, BooleanSupplier online,
             Consumer<String> log) {
        this.identity = identity;
        this.online = online;
        this.log = log;
        // As a daemon, the thread does not keep the process alive on exit.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "portal-dm");
            thread.setDaemon(true);
            return thread;
        });
        // The machine time is the server-adjusted clock as ISO-8601 text; for example, 0 ms gives
        // "1970-01-01T00:00:00Z".
        Supplier<String> machineTime = () -> Instant.ofEpochMilli(clock.nowMillis()).toString();
        // The lambda can only capture an effectively final variable, and the holder does not exist
        // yet. A mode mismatch reported before the assignment below is ignored.
        DmModeHolder[] holder = new DmModeHolder[1];
        DmClient client = new DmClient(identity::api, executor, machineTime, System::currentTimeMillis,
                SystemClock::elapsedRealtime, () -> {
                    // The portal answered in another mode than the one held: read the manifest again.
                    if (holder[0] != null) {
                        holder[0].refreshAsync();
                    }
                }, log);
        queue = new CommitQueue(new File(dir, "dm-commits.json"), System::currentTimeMillis,
                SystemClock::elapsedRealtime, machineTime, log);
        modes = new DmModeHolder(new File(dir, "dm-mode.txt"), client, executor, System::currentTimeMillis, log);
        holder[0] = modes;
        // The offline store keeps its database and base files under dir, next to the queue and the
        // mode file.
        DmOfflineStore store = new DmOfflineStore(new Sql(new File(dir, "dm-offline.db")),
                new File(dir, "dm-base"), deviceCode, log);
        // Each decision gets a fresh random UUID, and the store is passed through a supplier.
        decider = new DmDecider(modes, enabled, client, queue, () -> UUID.randomUUID().toString(),
                DmDecider.DEADLINE_MILLIS, () -> store, clock::nowMillis, machineTime, log);
        sync = new DmSyncService(store, identity::api, new BaseDownloader(identity), modes::refreshAsync,
                enabled, online, executor, clock::nowMillis, SystemClock::elapsedRealtime, appVersion,
                File::getUsableSpace, log);
        // Each manifest the mode holder reads also carries the offline base.
        modes.onManifest(sync::onManifest);
        codes = new PortalDmCodes(decider, log);
    }

    /** The portal's pushes of the offline data. */
    void register(MessageDispatcher dispatcher) {
        // Each portal message type goes to the matching sync handler.
        dispatcher.on("DM_BLOCKS", sync::onBlocks);
        dispatcher.on("DM_ADDS", sync::onAdds);
        dispatcher.on("DM_BASE_FILTER", sync::onBaseFilter);
        dispatcher.on("DM_RESYNC", sync::onResync);
    }

    /** Starts the mode refresh and the commit delivery. Only the first call has an effect. */
    synchronized void start() {
        // The synchronized flag keeps a second call from starting a second flush chain.
        if (started) {
            return;
        }
        started = true;
        modes.start();
        sync.start();
        // The first flush runs at once, and each flush schedules the next, so only one chain
        // exists.
        executor.schedule(this::flush, 0L, TimeUnit.MILLISECONDS);
    }

    /** Delivers what the queue holds while the portal can be reached, then waits as the queue says. */
    private void flush() {
        // While unenrolled or offline, the queue is looked at again after the idle interval.
        long delay = FLUSH_IDLE_MILLIS;
        try {
            MachineApi api = identity.api();
            if (api != null && online.getAsBoolean()) {
                // The queue's wait is capped at the idle interval: 300000 becomes 60000, while
                // 5000 stays 5000. A zero or negative wait reschedules at once.
                delay = Math.min(queue.flush(api), FLUSH_IDLE_MILLIS);
            }
        } catch (RuntimeException e) {
            log.accept("[PortalDm.flush] " + e);
        }
        // This is reached after a RuntimeException too, so the chain continues past a failed
        // delivery.
        executor.schedule(this::flush, delay, TimeUnit.MILLISECONDS);
    }

    DmCodeCheck codes() {
        return codes;
    }
}
