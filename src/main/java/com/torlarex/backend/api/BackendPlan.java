package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which backend to use, which mirrors to send copies to, and why.
 *
 * A pure value, separate from the backends themselves.
 */
public final class BackendPlan {

    /** The backend that answers. */
    public final String primary;

    /** Backends the result is written to as well. */
    public final List<String> mirrors;

    /** Why this pick. */
    public final String reason;

    public BackendPlan(String primary, List<String> mirrors, String reason) {
        // Only primary is checked. A null mirrors list fails in the ArrayList copy below with
        // NullPointerException.
        if (primary == null) {
            throw new IllegalArgumentException("a plan needs a primary backend");
        }
        this.primary = primary;
        // This takes a copy, so the plan is unaffected by later changes to the caller's list.
        this.mirrors = Collections.unmodifiableList(new ArrayList<>(mirrors));
        this.reason = reason;
    }

    @Override
    public String toString() {
        return primary + (mirrors.isEmpty() ? "" : " + mirrors " + mirrors) + " (" + reason + ")";
    }
}
