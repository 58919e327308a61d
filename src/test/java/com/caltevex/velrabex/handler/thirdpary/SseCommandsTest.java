/*
 * Robolectric tests of the third-party server channel. `startMachine` registers the machine and
 * its client credentials on a local server, configures KeycloakTokenHandler with those
 * credentials, sets the third-party server entry and requests INIT_RVM, then waits until the SSE
 * stream for that serial is open. Tests then push commands or events and poll either handler state
 * or the server's request log. `tearDown` stops every channel and clears the server entry and the
 * token configuration, so the next test starts with empty singletons. The last test drives
 * ReconnectingSseClient directly against a MockWebServer, with a clock the test controls.
 */
package com.caltevex.velrabex.handler.thirdpary;

import static com.caltevex.velrabex.handler.OwnCloudSyncTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DevConfigEntity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import standin.backend.ThirdPartyServerStandIn;

/**
 * SSE commands through the program's own channel: the INIT_RVM request (which the own backend's
 * configuration starts when it names the third-party server) starts the default downlink, the
 * stream opens with the machine's token, and the commands the server sends reach their handlers:
 * IGNORE_EYE2 the photo-eye override, REMOTEMANAGEMENT the transaction archive, a firmware update the
 * download of the image from the URL it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class SseCommandsTest {

    private ThirdPartyServerStandIn server;

    @BeforeClass
    public static void ownBackendHere() {
        // Points the own backend at a fixed local address for this class; `clearOwnBackend`
        // removes it again so other classes do not inherit it.
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @After
    public void tearDown() {
        // Stops the channels before clearing their configuration; `server` stays null when a test
        // fails before creating one.
        ThrMessageChannelHandler.getInstance().stopAll();
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(null);
        KeycloakTokenHandler.getInstance().configure(null);
        if (server != null) {
            server.close();
        }
    }

    /** The realm of the previous init, as the machine keeps it, and the machine's init data. */
    static JsonObject registerMachine(ThirdPartyServerStandIn server, String serialNumber, JsonObject init) {
        // The client id is "rvm-" plus the serial, registered with the same secret the keycloak
        // block carries, so token requests made with that block are accepted.
        server.registerClient("rvm-" + serialNumber, "s3cret");
        JsonObject keycloak = new JsonObject();
        keycloak.addProperty("enabled", true);
        keycloak.addProperty("serverUrl", server.url());
        keycloak.addProperty("realm", "rvm");
        keycloak.addProperty("clientId", "rvm-" + serialNumber);
        keycloak.addProperty("clientSecret", "s3cret");
        init.add("keycloakConfig", keycloak);
        server.registerMachine(serialNumber, init);
        // The same JSON is turned into the machine's KeycloakConfig, so the token handler asks
        // this server for its token.
        KeycloakTokenHandler.getInstance().configure(new Gson().fromJson(keycloak, AppInitEntity.KeycloakConfig.class));
        BackendRequestHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        BackendRequestThrHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        // Returns the caller's object after adding keycloakConfig to it in place.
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
        // "y" enables the server entry; `aDisabledServerOpensNoStream` uses "n" to show the
        // opposite.
        thirdParty.setThirdServerStatus("y");
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(thirdParty);
        // The device code is set to the serial, so the stream the test waits for is the one opened
        // for this machine.
        Constants.DEVICE_CODE = serialNumber;
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.INIT_RVM);
        assertTrue("SSE stream not opened", waitUntil(() -> server.streamOpen(serialNumber)));
        return server;
    }

    @Test
    public void commandsFromTheStreamReachTheirHandlers() throws Exception {
        server = startMachine("4711");
        assertTrue(SseMessageThrHandler.getInstance().isSseRunning());

        // Switching on and then off, waiting after each, shows that every command reaches the
        // handler in turn.
        server.sendCommand("4711", "IGNORE_EYE2", "on");
        assertTrue(waitUntil(() -> ThrMachineInfo.ignoreEye2));
        server.sendCommand("4711", "IGNORE_EYE2", "off");
        assertTrue(waitUntil(() -> !ThrMachineInfo.ignoreEye2));

    }

    /**
     * Counts requests whose path ends in `pathEnd` and whose body contains `bodyPart`; callers
     * compare with ==, so an extra post fails the check.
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

    @Test
    public void remoteManagementListsAndResendsTheArchivedTransaction() throws Exception {
        server = startMachine("4712");
        PostingEntity posting = new PostingEntity();
        posting.setVoucherId("V-4712-1");
        posting.setOrderId("O-1");
        ThrTransactionHandler.getInstance().processTransaction(posting);
        // Exactly one posting carrying the voucher id, which is the archive entry the later
        // commands work on.
        assertTrue(waitUntil(() -> received("/recycling/app/posting", "V-4712-1") == 1));

        // Today in yyyyMMdd form, which is what the list_transactions command takes as param1
        // here.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        server.sendEvent("4712", "REMOTEMANAGEMENT",
                "{\"command\":\"list_transactions\",\"param1\":\"" + today + "\"}");
        assertTrue(waitUntil(() -> received("/recycling/app/transactions", "V-4712-1") == 1));

        server.sendEvent("4712", "REMOTEMANAGEMENT",
                "{\"command\":\"resend_transaction\",\"param1\":\"V-4712-1\"}");
        // A count of 2 shows that resend_transaction posted the archived transaction a second
        // time.
        assertTrue(waitUntil(() -> received("/recycling/app/posting", "V-4712-1") == 2));
    }

    @Test
    public void firmwareUpdateCommandDownloadsTheImageFromTheUrlItCarries() throws Exception {
        server = startMachine("4713");
        MockWebServer files = new MockWebServer();
        // Binds the file server to loopback on a free port.
        files.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // A 7-character body, which is why the download is taken as done once the image length
            // reaches 7.
            files.enqueue(new MockResponse().setBody("FW-0001"));
            // The app may manage all files, as on the machine.
            ShadowEnvironment.addExternalDir("sdcard");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
            L88LogicHandler.getInstance().setMContext(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            File image = new File(Constants.BASE_CACHE_DIR, "firmware/control_board.bin");
            // Deletes any leftover image so that an old file cannot pass the length check.
            image.delete();

                server.sendCommand("4713", "UPDATE-MAINBOARD-FW", files.url("/fw/control_board.bin").toString());
            assertTrue(waitUntil(() -> image.length() == 7));
            RecordedRequest download = files.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("/fw/control_board.bin", download.getPath());
            // The download must carry the same token the token handler gives out, in the
            // App-Device-Token header.
            assertEquals(KeycloakTokenHandler.getInstance().getValidToken(), download.getHeader("App-Device-Token"));
        } finally {
            files.shutdown();
        }
    }

    @Test
    public void aDisabledServerOpensNoStream() throws Exception {
        server = new ThirdPartyServerStandIn();
        DevConfigEntity.ThirdPartyApiServer thirdParty = new DevConfigEntity.ThirdPartyApiServer();
        thirdParty.setServerDomain(server.url());
        // "n" marks the server as disabled, so starting the default channel opens no SSE stream.
        thirdParty.setThirdServerStatus("n");
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(thirdParty);
        ThrMessageChannelHandler.getInstance().startDefaultChannel();
        assertFalse(SseMessageThrHandler.getInstance().isSseRunning());
    }

    @Test
    public void aClientConnectedAgainAfterCloseStillWatchesItsStream() throws Exception {
        MockWebServer stream = new MockWebServer();
        stream.start(InetAddress.getByName("127.0.0.1"), 0);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The client reads time only through `clock::get`, which starts at 0 and moves only when
        // the test adds to it.
        AtomicLong clock = new AtomicLong();
        ReconnectingSseClient client = new ReconnectingSseClient(stream.url("/stream").toString(), null,
                new ReconnectingSseClient.SseListener() {
                    @Override public void onOpen() { }
                    @Override public void onEvent(String type, String data) { events.add(data); }
                    @Override public void onError(Throwable t) { }
                    @Override public void onClosed() { }
                    @Override public void onReconnecting(long delayMs) { }
                }, 20, clock::get);
        try {
            // the attempts get no answer until the third: only the watchdog gives them up
            stream.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            stream.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            stream.enqueue(new MockResponse().setBody("data: reopened\n\n"));
            client.setReconnectDelayMs(10);
            client.connect();
            // The first connect uses the first queued response and is then closed.
            assertTrue(waitUntil(() -> stream.getRequestCount() == 1));
            client.close();

            // Connecting again after close uses the second silent response.
            client.connect();
            assertTrue(waitUntil(() -> stream.getRequestCount() == 2));
            // Moving the clock on 30,000 lets the watchdog of the reopened connection give up on
            // the silent attempt, so the client's next attempt gets the third response.
            clock.addAndGet(30_000);
            // Waits up to 10 s for the event that the reopened stream delivers.
            assertEquals("reopened", events.poll(10, TimeUnit.SECONDS));
        } finally {
            // Closed again in `finally` so that no reconnect thread outlives the test, even when
            // an assertion fails.
            client.close();
            stream.shutdown();
        }
    }
}
