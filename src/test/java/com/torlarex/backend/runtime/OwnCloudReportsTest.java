/*
 * Boots a machine against OwnBackendStandIn and OssPeer. The test first registers the machine, its
 * bins and an object-store lease at the cloud. It then runs CloudBootstrap's login and config
 * fetch and resolves the backends, with the cloud expected as primary. Each test wires
 * BackendReporting to suppliers that read the test's fields, submits a report, and polls until the
 * report shows up at the cloud or in the object store. The teardown stops the reporting before
 * closing the servers.
 */
package com.torlarex.backend.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.InetAddresses;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.AttemptIds;
import com.torlarex.backend.api.AttemptImage;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.backend.api.TransactionReport;
import com.torlarex.backend.cloud.CloudBootstrap;
import com.torlarex.backend.cloud.CloudPosting;
import com.torlarex.backend.cloud.TomrobotsBackendProvider;
import com.torlarex.domain.constants.BackendRuntime;
import com.torlarex.thirdparty.system.EuBackendProvider;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PayoutKind;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

import standin.backend.OwnBackendStandIn;
import standin.camera.OssPeer;

/**
 * What reaches the own cloud once the machine has bootstrapped at the cloud stand-in: a finished
 * deposit (the recorder turns its events into a report, the payout books it with a voucher id, the
 * outbox drainer posts it, priced by the bins the cloud holds for the machine), and an attempt's
 * picture (the image courier puts it into the object store the cloud leases to the machine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = OwnCloudReportsTest.ShadowInetAddresses.class)
public class OwnCloudReportsTest {

    /**
     * Robolectric's InetAddresses takes every host name for a numeric address; the OSS client asks it
     * whether its endpoint is an IP. This answers as a device does.
     */
    @Implements(InetAddresses.class)
    public static class ShadowInetAddresses {
        @Implementation
        protected static boolean isNumericAddress(String address) {
            return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":");
        }
    }


    /**
     * Registered at the cloud and also used as the identity's id at login, so both sides must use
     * the same value.
     */
    private static final String BOARD_ID = "0405060708090A0B0C0D0E0F";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OwnBackendStandIn cloud;
    private OssPeer objectStore;
    private BackendReporting reporting;
    private MachineSession session;
    private MachineConfig config;
    private ActiveBackends backends;

    @Before
    public void start() throws Exception {
        cloud = new OwnBackendStandIn();
        // The setting the runtime points at the own cloud (MachineHosts sets it from the backend file).
        BackendRuntime.BASE_URL = cloud.url();
        // The picture test relies on this "y" to turn config.imageUpload on.
        JsonObject template = JsonParser.parseString("{\"version\":\"4\",\"hardwareSetting\":{\"imageUpload\":\"y\"}}")
                .getAsJsonObject();
        cloud.registerMachine(BOARD_ID, "SG-0001", template);
        // One bin, B1, with type PET at price 10. The posting test expects "B1" and "PET" back in
        // the posted result.
        cloud.setBoxes(BOARD_ID, JsonParser.parseString("[{\"boxCode\":\"B1\",\"lockNO\":\"1\",\"typeList\":"
                + "[{\"typeCode\":\"PET\",\"typeName\":\"Bottle\",\"unit\":\"pcs\",\"price\":\"10\"}]}]").getAsJsonArray());
        objectStore = new OssPeer();
        // The lease names the objectStore endpoint, so a successful upload lands there.
        cloud.setObjectStore(JsonParser.parseString("{\"bucket\":\"rvm\",\"endpoint\":\"" + objectStore.endpoint()
                + "\",\"sts_config\":{\"StatusCode\":200,\"AccessKeyId\":\"STS.id\",\"AccessKeySecret\":\"secret\","
                + "\"SecurityToken\":\"token\",\"Expiration\":\"2099-01-01T00:00:00Z\"}}").getAsJsonObject());

        CloudBootstrap bootstrap = new CloudBootstrap();
        session = bootstrap.login(new MachineIdentity(BOARD_ID, "3.0.0", "1.0"));
        config = bootstrap.fetchConfig(session);
        backends = new BackendRegistry()
                .register(new TomrobotsBackendProvider(RuntimeEnvironment.getApplication()))
                .register(new EuBackendProvider())
                .resolve(new RouteFlagSelector().plan(config), session, config, line -> { });
        assertEquals(RouteFlagSelector.CLOUD, backends.primary.key());
    }

    @After
    public void stop() {
        // Still null if a test failed before creating it.
        if (reporting != null) {
            reporting.stop();
        }
        objectStore.close();
        cloud.close();
    }

    @Test
    public void finishedDepositIsPostedToTheCloud() throws Exception {
        // Wired as MachineRuntime wires them.
        TransactionRecorder recorder = new TransactionRecorder(() -> "TX-0001", System::currentTimeMillis,
                report -> reporting.submit(report));
        reporting = new BackendReporting(folder.newFolder("backend"), () -> backends, () -> session, null,
                () -> !recorder.isDepositRunning(), System::currentTimeMillis, System.out::println);
        reporting.start();

        recorder.accept(new InputEvent.DepositStarted());
        // One accepted PLASTIC attempt for barcode 8888000000017. The posted rvmDetail must
        // contain that number.
        recorder.accept(new OutputEvent.AttemptChanged(1, "8888000000017", null, true, "DECIDED",
                10, 40, 25, 100, 300, 200, 50, 100, 70, 5, Material.PLASTIC, Material.PLASTIC, null,
                null, null, OutputEvent.AttemptChanged.Outcome.ACCEPTED, null, null));
        recorder.accept(new OutputEvent.ContainerAccepted("8888000000017", 25, Material.PLASTIC, 0.10));
        recorder.accept(new OutputEvent.DepositEnded("finish"));
        // What PayoutHandler does with a donation: record, book with a voucher id, submit.
        TransactionReport booked = recorder.payout(
                new OutputEvent.PayoutRequested(PayoutKind.DONATION, 1, 0, 0, 0.10), null);
        // Submits a copy of the booked report that keeps its payout and carries a voucher id from
        // issueVoucherId(false).
        reporting.submit(booked.with(booked.payout, reporting.issueVoucherId(false)));

        OwnBackendStandIn.Received posting = null;
        // Up to 300 rounds of 100 ms, about 30 s in all. Each round rescans everything the cloud
        // has received and keeps the last request whose path ends in /user/posting.
        for (int i = 0; i < 300 && posting == null; i++) {
            for (OwnBackendStandIn.Received received : cloud.received()) {
                if (received.path.endsWith("/user/posting")) {
                    posting = received;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("the deposit is posted with the public account's user token", posting);
        assertNotNull(posting.form.get("app_user_token"));
        JsonArray result = JsonParser.parseString(posting.form.get("result")).getAsJsonArray();
        JsonObject line = result.get(0).getAsJsonObject();
        assertEquals("PET", line.get("typeCode").getAsString());
        assertEquals("B1", line.get("boxCode").getAsString());
        // One container was accepted, so the PET line counts 1.
        assertEquals(1, line.get("count").getAsInt());
        assertTrue(posting.form.get("rvmDetail").contains("8888000000017"));
        // Once the posting has arrived, no report may remain pending.
        assertEquals(0, reporting.pendingReports());
    }

    @Test
    public void attemptPictureIsPutIntoTheObjectStore() throws Exception {
        // Wired as MachineRuntime wires them: uploads follow the configuration's image switch.
        reporting = new BackendReporting(folder.newFolder("backend"), () -> backends, () -> session, null,
                () -> true, System::currentTimeMillis, System.out::println);
        // The supplier reads config.imageUpload on each call, so the courier follows the fetched
        // configuration.
        ImageCourier images = new ImageCourier(() -> config.imageUpload);
        reporting.register(images);
        reporting.start();
        // Fails before any picture is submitted if no resolved backend takes images.
        assertTrue(images.anyTakes(backends));
        File picture = folder.newFile("TX-0002-1-ai.jpg");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), jpeg);
        AttemptImage image = new AttemptImage("TX-0002", System.currentTimeMillis(), 1, AttemptImage.Kind.AI,
                picture.getAbsolutePath(), System.currentTimeMillis());

        // What AttemptImages does with a saved picture.
        reporting.submit(ImageCourier.KIND, ImageCourier.reportId(image), ImageCourier.payload(image));
        // Waits, for about 30 s at most, until nothing is pending. The test treats that as the
        // upload having finished.
        for (int i = 0; i < 300 && reporting.pendingReports() > 0; i++) {
            Thread.sleep(100);
        }
        // Rebuilt from the same transaction id, start time and session device id that the image
        // carries, so it names the same key.
        String orderId = CloudPosting.orderId(image.transactionId, image.transactionStartedAt, session.deviceId);
        // Beside the transaction's other records: ai_box01_<attempt>_<order>.jpg under the order.
        assertArrayEquals(jpeg, objectStore.object("poc_video/" + session.deviceId + "/" + orderId + "/picture/ai_box01_"
                + AttemptIds.of(session.serialNumber, "TX-0002", 1) + "_" + orderId + ".jpg"));
    }
}
