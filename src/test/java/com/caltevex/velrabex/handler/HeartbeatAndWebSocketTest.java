/*
 * Drives MainActivity's heartbeat end to end, with a MockWebServer as the platform websocket and
 * OwnBackendStandIn as the backend. GuardService is built by hand and its binder is registered, so
 * the activity's bind reaches it. The main looper's clock is then stepped to just before and
 * exactly at each beat to pin the timing: nothing at 24 s and the upgrade at 25 s, then no ping at
 * 59 s and the ping at 60 s. Upgrade paths and machine messages arrive on OkHttp threads, so the
 * test reads them through blocking queues with wall-time timeouts.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.service.GuardService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import com.torlarex.runtime.RealSleepSystemClock;
import standin.backend.OwnBackendStandIn;

/**
 * The heartbeat that MainActivity's BackTaskHandler runs: the guard service is bound and joined,
 * the first beat (25 s after the start) opens the platform websocket at the configured address,
 * a command from the websocket reaches WebSocketMsgHandler through the main screen and its answer
 * is posted to the backend, the next beat (60 s later) pings over the open link, and the live data
 * goes out over it. Time is the main looper's clock (with a SystemClock.sleep that sleeps, so the
 * machine's background loops do not move it on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class HeartbeatAndWebSocketTest {

    private static OwnBackendStandIn backend;
    private MockWebServer platform;
    private ActivityController<MainActivity> controller;
    /**
     * Holds every text the machine sends over the link, pings and live data alike, in arrival
     * order. The ping must therefore be read before the barcode data is sent.
     */
    private final BlockingQueue<String> fromMachine = new LinkedBlockingQueue<>();
    /**
     * Holds the request path of each websocket upgrade. An empty queue after 24 s shows the first
     * beat has not fired.
     */
    private final BlockingQueue<String> upgrades = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new OwnBackendStandIn();
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    @AfterClass
    public static void stopBackend() {
        // Cleared so that later classes in the same JVM do not read the address of a closed
        // server.
        System.clearProperty("rvm.backend");
        backend.close();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through the rest of its lifecycle first, and only then shuts the
        // platform server down.
        controller.pause().stop().destroy();
        platform.shutdown();
    }

    /**
     * Scans every received request and overwrites on each match, so it returns the value from the
     * latest call whose path ends in "/" + call. It returns null when no such call arrived or the
     * key is absent.
     */
    private String lastForm(String call, String key) {
        String value = null;
        for (OwnBackendStandIn.Received r : backend.received()) {
            if (r.path.endsWith("/" + call)) {
                value = r.form.get(key);
            }
        }
        return value;
    }

    @Test
    public void heartbeatBindsTheGuardOpensTheWebsocketAndPingsEveryMinute() throws Exception {
        // The HTTP clients are shared singletons. They are rebuilt so they reach this class's
        // backend and not an address left from an earlier class.
        OwnCloudSyncTest.pointClientsAtBackend();
        platform = new MockWebServer();
        platform.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The path is recorded before the upgrade so the test can check the query string
                // the activity built.
                upgrades.add(request.getPath());
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        // Sent as soon as the link opens. This command must come back to the
                        // backend as an uploadRunningData call carrying orderId O-21.
                        webSocket.send("{\"msg_type\":\"advInfo\",\"data\":{\"orderId\":\"O-21\"}}");
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        fromMachine.add(text);
                    }
                });
            }
        });
        // Port 0 lets the system pick a free port, and getPort supplies it for the URL.
        platform.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // The URL keeps the trailing "?". The expected path shows groupId, userId and module
        // written straight after it.
        Constants.WEB_SOCKET_URL = "ws://127.0.0.1:" + platform.getPort() + "/websocket?";
        Constants.MAC_ADDRESS = "AA:BB:CC:00:11:22";
        Constants.FIRMWARE_VERSION = "1.0";
        Constants.DEVICE_TOKEN = "T-1";
        // the PLC, router and cameras are on this machine
        LocalConfigManager.getInstance().getLocalConfigEntity().setPlcHost("127.0.0.1");
        LocalConfigManager.getInstance().getLocalConfigEntity().setRouterHost("127.0.0.1");
        // Points every camera address at this machine.
        java.util.Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        // The self-check's background work needs the device config the backend sends (not loaded).
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace(System.out));

        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication host = org.robolectric.Shadows.shadowOf((android.app.Application) context);
        Intent guard = new Intent(context, GuardService.class);
        GuardService service = Robolectric.buildService(GuardService.class, guard).create().get();
        // Registers the service's own binder for this intent, so the activity's bindService call
        // joins GuardService as a client.
        host.setComponentNameAndServiceForBindServiceForIntent(guard, new ComponentName(context, GuardService.class), service.onBind(guard));
        // Binding to this action fails at once and does not wait.
        host.declareActionUnbindable("android.intent.action.com.caltevex.hkcommonservice.remoteservice");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that start-up posted with no delay, including the bind callbacks. After
        // this, exactly one client has joined.
        ShadowLooper.idleMainLooper();
        // clients is private in GuardService, so it is read by reflection.
        assertEquals(1, ((Set<?>) field(service, "clients")).size());

        // Advancing 24 s leaves the clock one second short of the first beat.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        // The 500 ms wait gives a late upgrade time to reach the server thread before an empty
        // result is accepted.
        assertNull(upgrades.poll(500, TimeUnit.MILLISECONDS));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The real connection runs on OkHttp threads, so this waits up to 10 s of wall time.
        String path = upgrades.poll(10, TimeUnit.SECONDS);
        assertNotNull("no websocket opened", path);
        assertEquals("/websocket?groupId=AA:BB:CC:00:11:22&userId=AA:BB:CC:00:11:22&module=recycling", path);
        assertTrue((Long) field(service, "lastHeartbeatMillis") > 0);

        // The command travels from the websocket through WebSocketMsgHandler to the backend
        // asynchronously. waitUntil polls and idles the main looper for up to about 10 s.
        assertTrue(OwnCloudSyncTest.waitUntil(() -> "O-21".equals(lastForm("uploadRunningData", "orderId"))));
        assertEquals("advInfo", lastForm("uploadRunningData", "deviceUploadType"));

        // The second beat comes 60 s after the first, so 59 s stays just short of it.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(fromMachine.poll(500, TimeUnit.MILLISECONDS));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("ping", fromMachine.poll(10, TimeUnit.SECONDS));

        // Live data goes out over the open link directly, with no step of the clock.
        WebSocketDataManager.getInstance().sendBarcodeEntityData("4001234567890");
        String live = fromMachine.poll(10, TimeUnit.SECONDS);
        // Uses the received text as the failure message, so an unexpected payload is shown.
        assertTrue(live, live.contains("weightAndBarcode") && live.contains("4001234567890"));
    }

    /**
     * Looks only at fields declared on the runtime class, so a field inherited from a superclass
     * is not found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
