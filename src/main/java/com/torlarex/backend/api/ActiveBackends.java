/*
 * Holds the result of BackendRegistry.resolve: the plan that was carried out, the built primary,
 * and the mirrors that could actually be built, which may be fewer than the plan names. toString
 * lists keys, as in "a + mirrors [b, c]".
 */
package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backends actually in service: the primary and the mirrors that could be built.
 */
public final class ActiveBackends {

    public final BackendPlan plan;
    public final Backend primary;
    public final List<Backend> mirrors;

    ActiveBackends(BackendPlan plan, Backend primary, List<Backend> mirrors) {
        this.plan = plan;
        this.primary = primary;
        // The list is copied, so later changes to the caller's list do not show here; a null list
        // throws at this point.
        this.mirrors = Collections.unmodifiableList(new ArrayList<>(mirrors));
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(primary.key());
        if (!mirrors.isEmpty()) {
            sb.append(" + mirrors [");
            for (int i = 0; i < mirrors.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(mirrors.get(i).key());
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
