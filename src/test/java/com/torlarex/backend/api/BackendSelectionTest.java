/*
 * Registers the cloud and system backend providers in a BackendRegistry. For a given BackendRoute,
 * it resolves through RouteFlagSelector's plan which backend becomes primary and which become
 * mirrors. Each test builds a MachineConfig that holds only the route, then checks the keys and
 * capabilities of what was resolved.
 */
package com.torlarex.backend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torlarex.backend.cloud.TomrobotsBackendProvider;
import com.torlarex.thirdparty.system.EuBackendProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The backends the machine configuration routes to, as the runtime registers them: the system
 * server first with the own cloud as mirror when both are on, the own cloud alone when the system
 * server is switched on without an address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendSelectionTest {

    private final BackendRegistry registry = new BackendRegistry()
            .register(new TomrobotsBackendProvider(RuntimeEnvironment.getApplication()))
            .register(new EuBackendProvider());
    private final MachineSession session = new MachineSession("http://127.0.0.1:1/", "token", "SG-0001", "7",
            new MachineIdentity("0405060708090A0B0C0D0E0F", "3.0.0", "1.0"));

    /**
     * Plans from the config first and then resolves with the shared session. Any warning the
     * registry emits is added to the caller's list.
     */
    private ActiveBackends resolve(BackendRoute route, List<String> warnings) throws BackendException {
        MachineConfig config = MachineConfig.builder().route(route).build();
        return registry.resolve(new RouteFlagSelector().plan(config), session, config, warnings::add);
    }

    @Test
    public void systemServerWithTheCloudAsMirror() throws BackendException {
        ActiveBackends backends = resolve(new BackendRoute("http://127.0.0.1:2/", true, true), new ArrayList<>());
        assertEquals(RouteFlagSelector.SYSTEM, backends.primary.key());
        // The system server takes commands over its stream, cleanings and status.
        assertNotNull(backends.primary.commands());
        assertNotNull(backends.primary.cleanings());
        // Exactly one mirror, and it must be the cloud.
        assertEquals(1, backends.mirrors.size());
        assertEquals(RouteFlagSelector.CLOUD, backends.mirrors.get(0).key());
        // The own cloud takes the transactions and the pictures.
        assertNotNull(backends.mirrors.get(0).transactions());
        assertNotNull(backends.mirrors.get(0).images());
    }

    @Test
    public void systemServerWithoutAddressLeavesTheCloud() throws BackendException {
        List<String> warnings = new ArrayList<>();
        // Differs from the first test only in the missing address, yet the cloud alone becomes
        // primary. The warnings are collected but not checked.
        ActiveBackends backends = resolve(new BackendRoute(null, true, true), warnings);
        assertEquals(RouteFlagSelector.CLOUD, backends.primary.key());
        assertTrue(backends.mirrors.isEmpty());
        // Asked for directly, the system server refuses a configuration that names no address.
        try {
            // Calls create on a new provider directly, bypassing the registry and selector, so the
            // refusal must come from create itself.
            new EuBackendProvider().create(session, MachineConfig.builder().route(new BackendRoute(null, true, false)).build());
            // Reached only if create returned. AssertionError is not a BackendException, so the
            // catch below does not swallow it.
            throw new AssertionError("a system backend without an address was built");
        } catch (BackendException expected) {
            // Checks only part of the message, so the wording around it may change.
            assertTrue(expected.getMessage().contains("no system server"));
        }
    }
}
