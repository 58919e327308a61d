/*
 * Carries the outcome of ArticleCatalogSource.sync; toString returns only the summary, which is
 * the text meant for the operator screen.
 */
package com.torlarex.backend.api;

public final class ArticleSyncResult {

    public final boolean changed;
    /** The list version now on the machine. */
    public final String version;
    /** Human-readable summary. */
    public final String summary;

    public ArticleSyncResult(boolean changed, String version, String summary) {
        this.changed = changed;
        this.version = version;
        this.summary = summary;
    }

    @Override
    public String toString() {
        return summary;
    }
}
