/*
 * Checks that an INIT_RVM request, made through the own backend handler, reaches the third-party
 * server as an rvm/init call with the device's serial number in its body and a bearer
 * Authorization header that equals the App-Device-Token the server recorded. The test first
 * registers a Keycloak client and a machine on the test server. It then puts the realm and the
 * third-party server address into their singletons, sets the device code, fires the request and
 * polls the server's log of received requests. tearDown clears every singleton the test touched,
 * because those singletons outlive the test.
 */
package com.caltevex.velrabex.handler.thirdpary;

import static com.caltevex.velrabex.handler.OwnCloudSyncTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DevConfigEntity;
import standin.backend.ThirdPartyServerStandIn;

/**
 * Third-party server: rvmInit as the own backend's configuration starts it (INIT_RVM), with the
 * serial number, the App-Device-Token and the Keycloak bearer token of the realm.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyServerTest {

    /**
     * Created inside the test itself, so it stays null if the test fails before that point;
     * tearDown checks for null before closing it.
     */
    private ThirdPartyServerStandIn server;

    @BeforeClass
    public static void ownBackendHere() {
        // Set once for the whole class, before any handler reads it, so the own backend address
        // comes from this property; clearOwnBackend removes it again so it cannot leak into other
        // test classes.
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @After
    public void tearDown() {
        // The message channels are stopped and the singletons' server and realm are cleared before
        // the server closes, so the next test starts with no third-party server and no Keycloak
        // realm configured.
        ThrMessageChannelHandler.getInstance().stopAll();
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(null);
        KeycloakTokenHandler.getInstance().configure(null);
        if (server != null) {
            server.close();
        }
    }

    /**
     * Counts a request only if its path ends with pathEnd and it carried an Authorization header
     * starting with "Bearer ", so waiting on this also waits for the token to be attached; a
     * request without one is ignored.
     */
    private boolean received(String pathEnd) {
        for (ThirdPartyServerStandIn.Received r : server.received()) {
            if (r.path.endsWith(pathEnd) && r.authorization != null && r.authorization.startsWith("Bearer ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rvmInitCarriesTheDeviceTokenAndTheKeycloakToken() throws Exception {
        server = new ThirdPartyServerStandIn();
        server.registerClient("rvm-4711", "s3cret");
        JsonObject keycloak = new JsonObject();
        keycloak.addProperty("enabled", true);
        keycloak.addProperty("serverUrl", server.url());
        keycloak.addProperty("realm", "rvm");
        keycloak.addProperty("clientId", "rvm-4711");
        keycloak.addProperty("clientSecret", "s3cret");
        JsonObject init = new JsonObject();
        init.add("keycloakConfig", keycloak);
        server.registerMachine("4711", init);

        // the realm of the previous init, as the machine keeps it
        KeycloakTokenHandler.getInstance().configure(new com.google.gson.Gson().fromJson(keycloak,
                com.caltevex.velrabex.entity.AppInitEntity.KeycloakConfig.class));
        // Status "y" enables the third-party server, and its domain is the test server's own URL,
        // so the rvm/init call lands on it.
        DevConfigEntity.ThirdPartyApiServer thirdParty = new DevConfigEntity.ThirdPartyApiServer();
        thirdParty.setServerDomain(server.url());
        thirdParty.setThirdServerStatus("y");
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(thirdParty);
        // Both request handlers are given the application before any request is made.
        BackendRequestHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        BackendRequestThrHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        // The serialNumber in the expected body comes from this value, and it matches the machine
        // registered as "4711" above.
        Constants.DEVICE_CODE = "4711";

        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.INIT_RVM);
        // waitUntil polls the condition and returns false if the request never arrives, which
        // fails the test.
        assertTrue(waitUntil(() -> received("/rvm/init")));
        for (ThirdPartyServerStandIn.Received r : server.received()) {
            if (r.path.endsWith("/rvm/init")) {
                // The comparison is on the exact JSON text, so any extra field or different
                // spacing in the body fails it.
                assertEquals("{\"serialNumber\":\"4711\"}", r.body);
                // The bearer token must be exactly the App-Device-Token the server saw on the same
                // request.
                assertEquals(r.authorization, "Bearer " + r.appDeviceToken);
            }
        }
    }
}
