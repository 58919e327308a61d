package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The default selector: obey the configured route, and nothing cleverer. The system backend is
 * primary when it is switched on with an address, the cloud otherwise.
 */
public final class RouteFlagSelector implements BackendSelector {

    public static final String SYSTEM = "eu";
    public static final String CLOUD = "tomrobots";

    @Override
    public BackendPlan plan(MachineConfig config) {
        BackendRoute route = config == null ? BackendRoute.NONE : config.route;
        List<String> hosts = new ArrayList<>();

        // The system backend needs both the switch and an address; the cloud joins as a secondary
        // host only in that case.
        if (route.systemEnabled && route.systemUrl != null) {
            if (route.cloudEnabled) {
                hosts.add(CLOUD);
            }
            return new BackendPlan(SYSTEM, hosts, "system backend switched on at " + route.systemUrl);
        }
        // Switched on without an address: fall back to the cloud, and report why.
        if (route.systemMisconfigured()) {
            // The hosts list is empty here, so the cloud is the only destination.
            return new BackendPlan(CLOUD, hosts,
                    "system backend switched on but no address — cloud only");
        }
        // No system backend is on: the primary destination is the cloud regardless.
        return new BackendPlan(CLOUD, hosts, route.cloudEnabled
                ? "no system backend switched on" : "no backend switched on — falling back to the login host");
    }
}
