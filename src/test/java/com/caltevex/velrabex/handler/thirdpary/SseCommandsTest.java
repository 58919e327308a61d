package com.caltevex.velrabex.handler.thirdpary;

import static com.caltevex.velrabex.handler.OwnCloudSyncTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.OwnCloudSyncTest;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DevConfigEntity;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.backend.AmqpBrokerStandIn;
import standin.backend.OwnBackendStandIn;
import standin.backend.ThirdPartyServerStandIn;
import standin.printer.ReceiptPrinterStandIn;

/**
 * SSE commands through the program's own channel: the INIT_RVM request (which the own backend's
 * configuration starts when it names the third-party server) starts the default downlink, the stream opens with the machine's token, and the commands the server sends reach
 * their handlers: BLOCK/UNBLOCK the remote lock, REMOTEMANAGEMENT the transaction archive, a
 * firmware update the download of the image from the URL it carries. A RabbitMQ config in the
 * rvmInit reply moves the downlink from SSE to the broker (which also carries a reprint of an
 * archived voucher to the printer). The idle status is reported every five
 * minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class SseCommandsTest {

    private ThirdPartyServerStandIn server;

    private static OwnBackendStandIn backend;

    @BeforeClass
    public static void ownBackendHere() throws Exception {
        backend = new OwnBackendStandIn();
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
        backend.close();
    }

    @After
    public void tearDown() {
        ThrMessageChannelHandler.getInstance().stopAll();
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(null);
        KeycloakTokenHandler.getInstance().configure(null);
        if (server != null) {
            server.close();
        }
    }

    /** The realm of the previous init, as the machine keeps it, and the machine's init data. */
    private static JsonObject registerMachine(ThirdPartyServerStandIn server, String serialNumber, JsonObject init) {
        server.registerClient("rvm-" + serialNumber, "s3cret");
        JsonObject keycloak = new JsonObject();
        keycloak.addProperty("enabled", true);
        keycloak.addProperty("serverUrl", server.url());
        keycloak.addProperty("realm", "rvm");
        keycloak.addProperty("clientId", "rvm-" + serialNumber);
        keycloak.addProperty("clientSecret", "s3cret");
        init.add("keycloakConfig", keycloak);
        server.registerMachine(serialNumber, init);
        KeycloakTokenHandler.getInstance().configure(new Gson().fromJson(keycloak, AppInitEntity.KeycloakConfig.class));
        BackendRequestHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        BackendRequestThrHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        return init;
    }

    /**
     * INIT_RVM as the backend configuration's third-party server entry starts it. (The device
     * config is not loaded here: loading it starts a wait for the PLC whose SystemClock.sleep steps
     * move Robolectric's clock on, and the stream's silence watchdog then restarts the stream.)
     */
    static ThirdPartyServerStandIn startMachine(String serialNumber) throws Exception {
        ThirdPartyServerStandIn server = new ThirdPartyServerStandIn();
        registerMachine(server, serialNumber, new JsonObject());
        DevConfigEntity.ThirdPartyApiServer thirdParty = new DevConfigEntity.ThirdPartyApiServer();
        thirdParty.setServerDomain(server.url());
        thirdParty.setThirdServerStatus("y");
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(thirdParty);
        Constants.DEVICE_CODE = serialNumber;
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.INIT_RVM);
        assertTrue("SSE stream not opened", waitUntil(() -> server.streamOpen(serialNumber)));
        return server;
    }

    /** The device login loads the own backend's configuration, which names the third-party server. */
    static void loginWithThirdPartyServer(ThirdPartyServerStandIn server, String serialNumber, JsonObject init)
            throws Exception {
        registerMachine(server, serialNumber, init);
        JsonObject config = JsonParser.parseString("{\"version\":\"7\",\"hardwareSetting\":{\"startingSpeedOfMotor\":120,\"speedAfterMotorStartup\":200},"
                + "\"appViewConfig\":{\"viewLanguages\":[{\"languageCode\":\"en-US\",\"languageContent\":{}}]}}")
                .getAsJsonObject();
        JsonObject thirdParty = new JsonObject();
        thirdParty.addProperty("serverDomain", server.url());
        thirdParty.addProperty("thirdServerStatus", "y");
        config.add("thirdPartyApiServer", thirdParty);
        String mac = "AA:BB:CC:00:" + serialNumber.substring(0, 2) + ":" + serialNumber.substring(2);
        backend.registerMachine(mac, serialNumber, config);
        new File(Constants.SERVER_CONFIG).delete();
        new File(Constants.CLIENT_DEVICE_INFO).delete();
        Constants.MAC_ADDRESS = mac;
        OwnCloudSyncTest.pointClientsAtBackend();
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.MACHINE_LOGIN);
        assertTrue(waitUntil(() -> !server.received().isEmpty()));
    }

    @Test
    public void commandsFromTheStreamReachTheirHandlers() throws Exception {
        server = startMachine("4711");
        assertTrue(SseMessageThrHandler.getInstance().isSseRunning());

        server.sendCommand("4711", "BLOCK", "");
        assertTrue(waitUntil(() -> L88LogicHandler.getInstance().hasLockReason(MachineLockState.Reason.REMOTE)));
        server.sendCommand("4711", "UNBLOCK", "");
        assertTrue(waitUntil(() -> !L88LogicHandler.getInstance().hasLockReason(MachineLockState.Reason.REMOTE)));

    }

    private int received(String pathEnd, String bodyPart) {
        int n = 0;
        for (ThirdPartyServerStandIn.Received r : server.received()) {
            if (r.path.endsWith(pathEnd) && r.body.contains(bodyPart)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void remoteManagementListsAndResendsTheArchivedTransaction() throws Exception {
        server = startMachine("4712");
        PostingEntity posting = new PostingEntity();
        posting.setVoucherId("V-4712-1");
        posting.setOrderId("O-1");
        ThrTransactionHandler.getInstance().processTransaction(posting);
        assertTrue(waitUntil(() -> received("/recycling/app/posting", "V-4712-1") == 1));

        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        server.sendEvent("4712", "REMOTEMANAGEMENT",
                "{\"command\":\"list_transactions\",\"param1\":\"" + today + "\"}");
        assertTrue(waitUntil(() -> received("/recycling/app/transactions", "V-4712-1") == 1));

        server.sendEvent("4712", "REMOTEMANAGEMENT",
                "{\"command\":\"resend_transaction\",\"param1\":\"V-4712-1\"}");
        assertTrue(waitUntil(() -> received("/recycling/app/posting", "V-4712-1") == 2));
    }

    @Test
    public void firmwareUpdateCommandDownloadsTheImageFromTheUrlItCarries() throws Exception {
        server = startMachine("4713");
        MockWebServer files = new MockWebServer();
        files.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            files.enqueue(new MockResponse().setBody("FW-0001"));
            // The app may manage all files, as on the machine.
            ShadowEnvironment.addExternalDir("sdcard");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
            L88LogicHandler.getInstance().setMContext(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            File image = new File(Constants.BASE_CACHE_DIR, "firmware/control_board.bin");
            image.delete();

                server.sendCommand("4713", "UPDATE-MAINBOARD-FW", files.url("/fw/control_board.bin").toString());
            assertTrue(waitUntil(() -> image.length() == 7));
            RecordedRequest download = files.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("/fw/control_board.bin", download.getPath());
            assertEquals(KeycloakTokenHandler.getInstance().getValidToken(), download.getHeader("App-Device-Token"));
        } finally {
            files.shutdown();
        }
    }

    private static JsonObject rabbitMqInit(AmqpBrokerStandIn broker, String queue) {
        JsonObject rabbitMq = new JsonObject();
        rabbitMq.addProperty("enabled", true);
        rabbitMq.addProperty("host", "127.0.0.1");
        rabbitMq.addProperty("port", broker.port());
        rabbitMq.addProperty("queue", queue);
        JsonObject init = new JsonObject();
        init.add("rabbitMqConfig", rabbitMq);
        return init;
    }

    @Test
    public void remoteManagementReprintsTheArchivedVoucher() throws Exception {
        String port = "/dev/standin-printer-4716";
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn(port);
        ExecutorService caller = Executors.newSingleThreadExecutor();
        server = new ThirdPartyServerStandIn();
        try (AmqpBrokerStandIn broker = new AmqpBrokerStandIn(token -> server.issued(token))) {
            PrinterManager.getInstance().init(RuntimeEnvironment.getApplication());
            assertEquals(0, (int) caller.submit(() -> PrinterManager.getInstance().OpenPrinter("COM", port + "|115200"))
                    .get(30, TimeUnit.SECONDS));
            loginWithThirdPartyServer(server, "4716", rabbitMqInit(broker, "rvm.4716"));
            assertTrue(waitUntil(() -> AppConfigHandler.getInstance().getViewLanguages() != null));
            PostingEntity posting = new PostingEntity();
            posting.setVoucherId("V-4716-1");
            ThrTransactionHandler.getInstance().processTransaction(posting);

            broker.publish("rvm.4716", "REMOTEMANAGEMENT", "{\"command\":\"reprint_voucher\",\"param1\":\"V-4716-1\"}");
            // the rvmInit reply that opens the broker link is handled on the main looper
            assertTrue(waitUntil(() -> broker.acked().size() == 1));
            ReceiptPrinterStandIn.Ticket ticket = printer.awaitTicket(1, 20000);
            assertNotNull(ticket);
            assertEquals("partial", ticket.cut());
        } finally {
            caller.submit(() -> PrinterManager.getInstance().ClosePrinter()).get(30, TimeUnit.SECONDS);
            caller.shutdown();
            printer.stop();
        }
    }

    @Test
    public void aRabbitMqConfigInTheInitMovesTheDownlinkToTheBroker() throws Exception {
        server = new ThirdPartyServerStandIn();
        try (AmqpBrokerStandIn broker = new AmqpBrokerStandIn(token -> server.issued(token))) {
            loginWithThirdPartyServer(server, "4714", rabbitMqInit(broker, "rvm.4714"));

            broker.publish("rvm.4714", "COMMAND", "{\"command\":\"BLOCK\"}");
            assertTrue(waitUntil(() -> L88LogicHandler.getInstance().hasLockReason(MachineLockState.Reason.REMOTE)));
            assertTrue(waitUntil(() -> broker.acked().size() == 1));
            broker.publish("rvm.4714", "COMMAND", "{\"command\":\"UNBLOCK\"}");
            assertTrue(waitUntil(() -> !L88LogicHandler.getInstance().hasLockReason(MachineLockState.Reason.REMOTE)));
        }
    }

    @Test
    public void theIdleStatusGoesToTheServerEveryFiveMinutes() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            server = new ThirdPartyServerStandIn();
            loginWithThirdPartyServer(server, "4715", new JsonObject());
            // the status timer starts with the INIT_RVM request, which the login chain makes
            boolean first = false;
            for (int i = 0; i < 3 && !first; i++) {
                clock.advanceTimeBy(5, TimeUnit.MINUTES);
                first = waitUntil(() -> received("/recycling/app/status", "IDLE") == 1);
            }
            assertTrue(first);
            clock.advanceTimeBy(5, TimeUnit.MINUTES);
            assertTrue(waitUntil(() -> received("/recycling/app/status", "IDLE") == 2));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void aDisabledServerOpensNoStream() throws Exception {
        server = new ThirdPartyServerStandIn();
        DevConfigEntity.ThirdPartyApiServer thirdParty = new DevConfigEntity.ThirdPartyApiServer();
        thirdParty.setServerDomain(server.url());
        thirdParty.setThirdServerStatus("n");
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(thirdParty);
        ThrMessageChannelHandler.getInstance().startDefaultChannel();
        assertFalse(SseMessageThrHandler.getInstance().isSseRunning());
    }
}
