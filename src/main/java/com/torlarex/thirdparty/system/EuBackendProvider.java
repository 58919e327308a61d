/*
 * Builds the system-server backend from the route in the machine configuration. create normalizes
 * the configured system URL, builds one command channel, one cleaning sink and one status reporter
 * on that base, plus a software source that downloads by URL. It returns a Backend that hands out
 * those same instances under the system key.
 */
package com.torlarex.thirdparty.system;

import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.BackendProvider;
import com.torlarex.backend.api.BackendRoute;
import com.torlarex.backend.api.CleaningSink;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.backend.api.SoftwareSource;
import com.torlarex.backend.api.StatusReporter;
import com.torlarex.backend.cloud.Downloads;

import java.util.Collections;

/**
 * The system server as a backend, at the address the machine configuration routes to: commands
 * over its SSE stream, cleanings and status over REST; the software its update commands name
 * comes from the URLs they carry.
 */
public final class EuBackendProvider implements BackendProvider {

    @Override
    public String key() {
        return RouteFlagSelector.SYSTEM;
    }

    @Override
    public Backend create(MachineSession session, MachineConfig machine) throws BackendException {
        // A null machine, route or system URL fails creation with a BackendException instead of
        // building a backend with no address.
        BackendRoute route = machine == null ? null : machine.route;
        if (route == null || route.systemUrl == null) {
            throw new BackendException("the configuration names no system server");
        }
        // One trailing slash is stripped because the sinks append paths that start with '/', as in
        // serverUrl + "/recycling/rvm/status".
        String serverUrl = route.systemUrl.endsWith("/")
                ? route.systemUrl.substring(0, route.systemUrl.length() - 1) : route.systemUrl;
        CommandChannel commands = new SystemCommandChannel(serverUrl);
        CleaningSink cleanings = new SystemCleaningSink(serverUrl);
        StatusReporter status = new SystemStatusReporter(serverUrl);
        // Downloads ignore the session and send no extra headers; the URL comes from the update
        // command itself.
        SoftwareSource software = (s, url, into) -> Downloads.to(url, Collections.emptyMap(), into);
        // Each accessor returns the same instance on every call; the anonymous backend holds no
        // other state.
        return new Backend() {
            @Override
            public String key() {
                return RouteFlagSelector.SYSTEM;
            }

            @Override
            public CommandChannel commands() {
                return commands;
            }

            @Override
            public CleaningSink cleanings() {
                return cleanings;
            }

            @Override
            public StatusReporter status() {
                return status;
            }

            @Override
            public SoftwareSource software() {
                return software;
            }
        };
    }
}
