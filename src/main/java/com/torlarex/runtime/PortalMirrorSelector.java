/*
 * Wraps another selector and, when the portal flag reads true, appends the portal key as an extra
 * mirror to the plan it chose. The plan is returned unchanged if the flag is false or the key is
 * already the primary or a mirror. The flag is read on every plan call, so a change takes effect
 * on the next plan.
 */
package com.torlarex.runtime;

import com.torlarex.backend.api.BackendPlan;
import com.torlarex.backend.api.BackendSelector;
import com.torlarex.backend.api.MachineConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Adds the portal backend as a mirror when enabled and not already the
 * primary or a mirror of the plan the inner selector chose.
 */
final class PortalMirrorSelector implements BackendSelector {

    private final BackendSelector inner;
    private final String portalKey;
    private final BooleanSupplier portalEnabled;

    PortalMirrorSelector(BackendSelector inner, String portalKey,
            BooleanSupplier portalEnabled) {
        this.inner = inner;
        this.portalKey = portalKey;
        this.portalEnabled = portalEnabled;
    }

    @Override
    public BackendPlan plan(MachineConfig config) {
        BackendPlan plan = inner.plan(config);
        if (!portalEnabled.getAsBoolean()) {
            return plan;
        }
        if (plan.primary.equals(portalKey) || plan.mirrors.contains(portalKey)) {
            return plan;
        }
        // The mirrors are copied into a new list, so the inner plan's list is never modified; the
        // portal key goes last, and the primary stays as the inner selector chose it.
        List<String> mirrors = new ArrayList<String>(plan.mirrors);
        mirrors.add(portalKey);
        return new BackendPlan(plan.primary, mirrors, plan.reason + "; portal backend as mirror");
    }
}
