/*
 * Keeps a single enrolment record across restarts through load, save and clear.
 */
package com.torlarex.portal.identity;

/** Where the enrolment record is kept across restarts. */
public interface IdentityStore {

    /** The stored record, or null when there is none. */
    IdentityRecord load();

    void save(IdentityRecord identity);

    void clear();
}
