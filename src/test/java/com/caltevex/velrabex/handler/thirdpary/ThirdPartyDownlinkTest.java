/*
 * Checks the third-party downlink at the level of ReconnectingSseClient and KeycloakTokenHandler
 * alone, with only a bare Application. The client gets its token from the token handler configured
 * for the "rvm" realm, and its listener puts each callback into a queue that the test thread reads
 * with a timeout. A second test shows that a wrong client secret gives no token.
 */
package com.caltevex.velrabex.handler.thirdpary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.backend.ThirdPartyServerStandIn;

/**
 * Third-party server downlink: the machine logs in to the Keycloak realm and opens its SSE stream
 * with that token; a command the server sends arrives at the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThirdPartyDownlinkTest {

    private ThirdPartyServerStandIn server;
    /**
     * Created only by the test that connects; tearDown closes it only if it exists.
     */
    private ReconnectingSseClient client;

    @Before
    public void setUp() throws Exception {
        server = new ThirdPartyServerStandIn();
        // The client id "rvm-4711" and its secret must match what realm() configures; the
        // wrong-secret test relies on the difference.
        server.registerClient("rvm-4711", "s3cret");
    }

    @After
    public void tearDown() {
        if (client != null) {
            client.close();
        }
        // Clears the token handler, a singleton, so one test's realm does not carry over to the
        // next.
        KeycloakTokenHandler.getInstance().configure(null);
        server.close();
    }

    /**
     * Builds an enabled realm "rvm" for client "rvm-4711" with the given server url and secret.
     */
    private static AppInitEntity.KeycloakConfig realm(String serverUrl, String secret) {
        AppInitEntity.KeycloakConfig config = new AppInitEntity.KeycloakConfig();
        config.setEnabled(true);
        config.setServerUrl(serverUrl);
        config.setRealm("rvm");
        config.setClientId("rvm-4711");
        config.setClientSecret(secret);
        return config;
    }

    @Test
    public void commandArrivesOverTheStreamOpenedWithTheKeycloakToken() throws Exception {
        KeycloakTokenHandler.getInstance().configure(realm(server.url(), "s3cret"));
        // The listener runs on the client's thread; the blocking queue hands its events to the
        // test thread.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        client = new ReconnectingSseClient(server.url() + "/recycling/rvm/messages/4711/stream",
                () -> KeycloakTokenHandler.getInstance().getValidToken(),
                new ReconnectingSseClient.SseListener() {
                    @Override public void onOpen() {
                        events.add("open");
                    }

                    @Override public void onEvent(String type, String data) {
                        // Events are stored as "type data", which is why the check below looks for
                        // the "COMMAND " prefix.
                        events.add(type + " " + data);
                    }

                    @Override public void onError(Throwable t) {
                    }

                    @Override public void onClosed() {
                    }

                    @Override public void onReconnecting(long delayMs) {
                    }
                });
        client.connect();
        // "open" must be the first event, within 10 seconds; the command is sent only after the
        // stream is open.
        assertEquals("open", events.poll(10, TimeUnit.SECONDS));

        server.sendCommand("4711", "BLOCK", "");
        String event = events.poll(10, TimeUnit.SECONDS);
        // The event text is passed as the failure message, so a wrong event shows up in the
        // report.
        assertTrue(event, event.startsWith("COMMAND ") && event.contains("\"command\":\"BLOCK\""));
        // A successful login leaves a token whose expiry is still in the future.
        assertTrue(KeycloakTokenHandler.getInstance().getTokenExpiryMillis() > System.currentTimeMillis());
    }

    @Test
    public void aWrongClientSecretGetsNoToken() {
        KeycloakTokenHandler.getInstance().configure(realm(server.url(), "wrong"));
        // With the wrong secret the login fails and getValidToken returns null instead of a token.
        assertNull(KeycloakTokenHandler.getInstance().getValidToken());
    }
}
