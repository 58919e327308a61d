/*
 * Checks that a BLOCK command pushed on the system server's SSE stream reaches the registered
 * SERVICE_STATE handler as DISABLED, tagged with the system backend's key. Backends are resolved
 * from a config whose only route points at the local SystemServerStandIn. The command hub is
 * connected to those backends. The handler pushes what it receives into a blocking queue, so the
 * test thread can wait up to ten seconds for the delivery. Last, the test checks that the device
 * token from the session is the first token the server recorded.
 */
package com.torlarex.backend.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.BackendRoute;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.thirdparty.system.EuBackendProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.singapore.SystemServerStandIn;

/**
 * Commands from the system server: the command hub listens to the system backend's SSE stream and
 * hands a BLOCK command to the service-state handler as DISABLED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemCommandsOverSseTest {

    /**
     * A new server is created before each test and closed after it, so every test starts with a
     * fresh stream and a fresh token list.
     */
    private SystemServerStandIn server;
    private CommandHub hub;

    @Before
    public void start() throws Exception {
        server = new SystemServerStandIn();
    }

    @After
    public void stop() {
        // The hub is only assigned inside the test, so it is still null if the test failed before
        // building it.
        if (hub != null) {
            hub.close();
        }
        server.close();
    }

    @Test
    public void blockArrivesAsServiceStateDisabled() throws Exception {
        // The session's base URL is port 1 on localhost, not the server. Only the config's route
        // names the server's URL, so that route is the one the stream connection must come from.
        MachineSession session = new MachineSession("http://127.0.0.1:1/", "device-token", "SG-0001", "7",
                new MachineIdentity("0405060708090A0B0C0D0E0F", "3.0.0", "1.0"));
        MachineConfig config = MachineConfig.builder().route(new BackendRoute(server.url(), true, false)).build();
        // The registry resolves the plan that RouteFlagSelector draws from the config into the
        // live backends, and discards their log lines.
        ActiveBackends backends = new BackendRegistry().register(new EuBackendProvider())
                .resolve(new RouteFlagSelector().plan(config), session, config, line -> { });
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The session is handed over through a supplier, so the hub reads it when it needs it.
        hub = new CommandHub(() -> session, line -> System.out.println(line));
        // The handler joins the source key and the state parameter with one space, which gives the
        // exact string compared below.
        hub.on(MachineCommand.Kind.SERVICE_STATE, (source, command) ->
                received.add(source + " " + command.param(MachineCommand.SERVICE_STATE)));
        hub.connect(backends);

        // The event is addressed to serial SG-0001, the session's serial number. A different
        // serial would not reach this machine's stream.
        server.send("SG-0001", "COMMAND", "{\"command\":\"BLOCK\"}");
        // Waits at most ten seconds. If nothing arrives, command is null and the assertNotNull
        // below fails.
        String command = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("the command arrives", command);
        assertEquals(RouteFlagSelector.SYSTEM + " " + MachineCommand.DISABLED, command);
        // Index 0 is the first token the server recorded, which is the one the stream connection
        // presented.
        assertEquals("device-token", server.tokens().get(0));
    }
}
