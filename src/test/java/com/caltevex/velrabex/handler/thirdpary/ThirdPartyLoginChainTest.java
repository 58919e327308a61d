/*
 * Runs the device login against OwnBackendStandIn, whose configuration names
 * ThirdPartyServerStandIn, so the login itself leads to INIT_RVM. loginWithThirdPartyServer
 * registers the machine on both servers, removes cached config files and waits for the first
 * request at the third-party server. With a rabbitMqConfig in init, commands and a voucher reprint
 * come through AmqpBrokerStandIn, which checks tokens with the server. Without one, a replaced
 * RxJava clock moves the five-minute status timer forward. tearDown stops the channels and clears
 * the shared settings after each test.
 */
package com.caltevex.velrabex.handler.thirdpary;

import static com.caltevex.velrabex.handler.OwnCloudSyncTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.OwnCloudSyncTest;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import standin.backend.AmqpBrokerStandIn;
import standin.backend.OwnBackendStandIn;
import standin.backend.ThirdPartyServerStandIn;
import standin.printer.ReceiptPrinterStandIn;

/**
 * The third-party server as the device login starts it: the own backend's configuration names the
 * server, its INIT_RVM request follows; a RabbitMQ config in the rvmInit reply moves the downlink
 * from SSE to the broker (commands and a voucher reprint arrive through it), and the idle status
 * is reported every five minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginChainTest {

    /**
     * Shared by all tests, set up before the class and closed after it along with the rvm.backend
     * property.
     */
    private static OwnBackendStandIn backend;
    private ThirdPartyServerStandIn server;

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
        // Stops the channels before the server closes, so no downlink of one test reconnects
        // during the next.
        ThrMessageChannelHandler.getInstance().stopAll();
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(null);
        KeycloakTokenHandler.getInstance().configure(null);
        if (server != null) {
            server.close();
        }
    }

    /**
     * Counts the requests whose path ends with pathEnd and whose body contains bodyPart; the
     * status test uses it to count IDLE reports.
     */
    private int received(String pathEnd, String bodyPart) {
        int n = 0;
        for (ThirdPartyServerStandIn.Received r : server.received()) {
            if (r.path.endsWith(pathEnd) && r.body.contains(bodyPart)) {
                n++;
            }
        }
        return n;
    }

    /** The device login loads the own backend's configuration, which names the third-party server. */
    private static void loginWithThirdPartyServer(ThirdPartyServerStandIn server, String serialNumber, JsonObject init)
            throws Exception {
        // Sets up the Keycloak client and init on the third-party server and the token handler,
        // exactly as in SseCommandsTest.
        SseCommandsTest.registerMachine(server, serialNumber, init);
        // Hardware settings and one en-US language make a config that loads fully; the remote
        // reprint test waits for that language.
        JsonObject config = JsonParser.parseString("{\"version\":\"7\",\"hardwareSetting\":{\"startingSpeedOfMotor\":120,\"speedAfterMotorStartup\":200},"
                + "\"appViewConfig\":{\"viewLanguages\":[{\"languageCode\":\"en-US\",\"languageContent\":{}}]}}")
                .getAsJsonObject();
        JsonObject thirdParty = new JsonObject();
        thirdParty.addProperty("serverDomain", server.url());
        thirdParty.addProperty("thirdServerStatus", "y");
        config.add("thirdPartyApiServer", thirdParty);
        // The MAC is made from the serial number, so "4716" gives "AA:BB:CC:00:47:16" and each
        // test logs in as a different machine.
        String mac = "AA:BB:CC:00:" + serialNumber.substring(0, 2) + ":" + serialNumber.substring(2);
        backend.registerMachine(mac, serialNumber, config);
        // Saved server config and device info are deleted, so the login has to fetch them from the
        // backend instead of reading files from an earlier test.
        new File(Constants.SERVER_CONFIG).delete();
        new File(Constants.CLIENT_DEVICE_INFO).delete();
        Constants.MAC_ADDRESS = mac;
        OwnCloudSyncTest.pointClientsAtBackend();
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.MACHINE_LOGIN);
        // The first request at the third-party server shows that the login chain has reached it.
        assertTrue(waitUntil(() -> !server.received().isEmpty()));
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
        // The printer listens on a device path that OpenPrinter opens as a COM port at 115200.
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn(port);
        ExecutorService caller = Executors.newSingleThreadExecutor();
        server = new ThirdPartyServerStandIn();
        // The broker accepts a connection only with a token the server has issued;
        // try-with-resources closes it at the end.
        try (AmqpBrokerStandIn broker = new AmqpBrokerStandIn(token -> server.issued(token))) {
            PrinterManager.getInstance().init(RuntimeEnvironment.getApplication());
            // The printer is opened before the login, on the caller thread that later closes it.
            assertEquals(0, (int) caller.submit(() -> PrinterManager.getInstance().OpenPrinter("COM", port + "|115200"))
                    .get(30, TimeUnit.SECONDS));
            loginWithThirdPartyServer(server, "4716", rabbitMqInit(broker, "rvm.4716"));
            // The login is done only once the configured language has arrived, so the reprint does
            // not start before the configuration is loaded.
            assertTrue(waitUntil(() -> AppConfigHandler.getInstance().getViewLanguages() != null));
            PostingEntity posting = new PostingEntity();
            posting.setVoucherId("V-4716-1");
            // Archives voucher V-4716-1 so the reprint command can find it.
            ThrTransactionHandler.getInstance().processTransaction(posting);

            broker.publish("rvm.4716", "REMOTEMANAGEMENT", "{\"command\":\"reprint_voucher\",\"param1\":\"V-4716-1\"}");
            // the rvmInit reply that opens the broker link is handled on the main looper
            assertTrue(waitUntil(() -> broker.acked().size() == 1));
            // Waits up to 20 seconds; the reprinted voucher must end with a partial cut.
            ReceiptPrinterStandIn.Ticket ticket = printer.awaitTicket(1, 20000);
            assertNotNull(ticket);
            assertEquals("partial", ticket.cut());
        } finally {
            // The printer is always closed and stopped, even when an assertion has failed.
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

            // Commands come as JSON in a COMMAND message on the machine's queue; here IGNORE_EYE2
            // with message1 "on".
            broker.publish("rvm.4714", "COMMAND", "{\"command\":\"IGNORE_EYE2\",\"message1\":\"on\"}");
            assertTrue(waitUntil(() -> ThrMachineInfo.ignoreEye2));
            // The message is acknowledged once its command has been handled.
            assertTrue(waitUntil(() -> broker.acked().size() == 1));
            broker.publish("rvm.4714", "COMMAND", "{\"command\":\"IGNORE_EYE2\",\"message1\":\"off\"}");
            assertTrue(waitUntil(() -> !ThrMachineInfo.ignoreEye2));
        }
    }

    @Test
    public void theIdleStatusGoesToTheServerEveryFiveMinutes() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler timer runs on a TestScheduler, so five minutes pass only
        // when the test moves the clock forward.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The status timer goes on the clock on the thread that subscribes it (subscribeOn io).
        // From an io thread it can go on while the test advances the clock, which TestScheduler
        // (one thread only) does not allow for: that advance misses it, or the next fires it
        // twice. On the test thread it is on the clock once the login has made its INIT_RVM
        // request, and each status is posted before the main looper is idle again.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Starting a new server and logging in inside the try means RxJavaPlugins is reset in
        // every case.
        try {
            server = new ThirdPartyServerStandIn();
            loginWithThirdPartyServer(server, "4715", new JsonObject());
            // the status timer starts with the INIT_RVM request, which the login chain makes
            clock.advanceTimeBy(5, TimeUnit.MINUTES);
            // Exactly one IDLE status after five minutes; the second advance must give exactly
            // two, not more.
            assertTrue(waitUntil(() -> received("/recycling/app/status", "IDLE") == 1));
            clock.advanceTimeBy(5, TimeUnit.MINUTES);
            assertTrue(waitUntil(() -> received("/recycling/app/status", "IDLE") == 2));
        } finally {
            // Puts back the default schedulers for the tests that follow.
            RxJavaPlugins.reset();
        }
    }
}
