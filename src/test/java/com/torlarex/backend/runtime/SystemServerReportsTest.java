/*
 * Drives the two reporting paths from the machine to the system server the same way the runtime
 * wires them, and reads what the server received from per-serial queues. In the status test, a
 * StatusCollector takes a deposit event and its change callback pokes a StatusHeartbeat, which
 * posts a snapshot. In the cleaning test, BackendReporting with a registered CleaningCourier takes
 * a submitted cleaning payload and delivers it with its picture, leaving nothing pending. Shared
 * setup points BackendRuntime.BASE_URL, the session and the single route at the same local server.
 */
package com.torlarex.backend.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.BackendRoute;
import com.torlarex.backend.api.CleaningReport;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.domain.constants.BackendRuntime;
import com.torlarex.thirdparty.system.EuBackendProvider;
import com.torlarex.velrabex.events.InputEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.singapore.SystemServerStandIn;

/**
 * What the machine reports to the system server, wired as the runtime wires it: a change the status
 * collector folds from the event stream pokes the heartbeat, which posts the status; a cleaning
 * report queued in the outbox is delivered by the cleaning courier with its picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemServerReportsTest {

    /**
     * Gives each test a fresh directory for the reporting outbox and the picture file, deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SystemServerStandIn server;
    private ActiveBackends backends;
    private MachineSession session;
    private StatusHeartbeat heartbeat;
    private BackendReporting reporting;

    @Before
    public void start() throws Exception {
        server = new SystemServerStandIn();
        // BASE_URL is a static field, so it stays at this server's URL after the test. It is set
        // before the backends are resolved.
        BackendRuntime.BASE_URL = server.url();
        session = new MachineSession(server.url(), "device-token", "SG-0001", "7",
                new MachineIdentity("0405060708090A0B0C0D0E0F", "3.0.0", "1.0"));
        MachineConfig config = MachineConfig.builder().route(new BackendRoute(server.url(), true, false)).build();
        backends = new BackendRegistry().register(new EuBackendProvider())
                .resolve(new RouteFlagSelector().plan(config), session, config, line -> { });
    }

    @After
    public void stop() {
        // Each test builds only one of heartbeat and reporting, so the other is null and is
        // skipped.
        if (heartbeat != null) {
            heartbeat.stop();
        }
        if (reporting != null) {
            reporting.stop();
        }
        server.close();
    }

    @Test
    public void aStatusChangeIsPostedByTheHeartbeat() throws Exception {
        // The collector's change callback must reach the heartbeat, but the heartbeat is built
        // after the collector and reads its snapshots. The one-slot array breaks that cycle. It
        // has to be filled before any event is accepted, or the poke would dereference null.
        StatusHeartbeat[] holder = new StatusHeartbeat[1];
        StatusCollector collector = new StatusCollector(System::currentTimeMillis, () -> holder[0].poke());
        // Each post builds a new snapshot from the collector with appVersion 3.0.0, which is the
        // value asserted at the end.
        heartbeat = new StatusHeartbeat(() -> backends, () -> session, null,
                () -> collector.snapshot().appVersion("3.0.0").build(), System.out::println);
        holder[0] = heartbeat;
        // Started before the event is accepted, so the poke finds a running heartbeat.
        heartbeat.start();

        // DepositStarted makes the collector report a change. That change pokes the heartbeat, and
        // the status it posts carries phase PROCESSING.
        collector.accept(new InputEvent.DepositStarted());
        // Waits up to 30 seconds for the first status the server received for SG-0001.
        JsonObject status = server.statuses("SG-0001").poll(30, TimeUnit.SECONDS);
        assertNotNull("the heartbeat posts the changed status", status);
        assertEquals("PROCESSING", status.get("phase").getAsString());
        // No init has completed yet: the machine does not accept containers.
        assertEquals("NOT_ACCEPTING", status.get("status").getAsString());
        assertEquals("3.0.0", status.get("appVersion").getAsString());
    }

    @Test
    public void aCleaningIsDeliveredWithItsPicture() throws Exception {
        reporting = new BackendReporting(folder.newFolder("backend"), () -> backends, () -> session, null,
                () -> true, System::currentTimeMillis, System.out::println);
        // The courier is registered before start, so the reporting knows how to deliver
        // CleaningCourier.KIND when the submitted report is handled.
        reporting.register(new CleaningCourier());
        reporting.start();
        // The file name matches the report id 42.
        File picture = folder.newFile("42.jpg");
        // The picture has seven bytes, which is the imageBytes value the server is expected to
        // see.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        // The cleaning started one minute ago and ended 45 000 ms later. (started + 45000 −
        // started) / 1000 gives the durationSeconds of 45 checked below.
        long started = System.currentTimeMillis() - 60_000L;
        // One step with key wipe, which is the first step key asserted below. The picture is
        // passed by absolute path.
        CleaningReport report = new CleaningReport("42", "cleaner", CleaningReport.CLEANER_PASSWORD,
                started, started + 45_000L, CleaningReport.FINISHED,
                Collections.singletonList(new CleaningReport.Step(1, "wipe", "Wipe the belt", null,
                        started, started + 45_000L, CleaningReport.BUTTON)),
                picture.getAbsolutePath(), started + 44_000L);

        // What CleaningReports does with a finished cleaning.
        reporting.submit(CleaningCourier.KIND, report.reportId(), CleaningCourier.payload(report));
        JsonObject cleaning = server.cleanings("SG-0001").poll(30, TimeUnit.SECONDS);
        assertNotNull("the cleaning reaches the system server", cleaning);
        assertEquals("42", cleaning.get("cleaningId").getAsString());
        assertEquals(45L, cleaning.get("durationSeconds").getAsLong());
        assertEquals("wipe", cleaning.getAsJsonArray("steps").get(0).getAsJsonObject().get("key").getAsString());
        assertEquals(7, cleaning.get("imageBytes").getAsInt());
        // The server may have the cleaning before the outbox records it as delivered. So this loop
        // polls every 100 ms, for at most 300 rounds (30 s), until no report is pending.
        for (int i = 0; i < 300 && reporting.pendingReports() > 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("delivered, not left pending", reporting.pendingReports() == 0);
    }
}
