/*
 * Holds the stored enrolment as a mutable bean with public fields: where the request went, the
 * signing key, the device and hardware ids, timing, the server's request id and state, and the
 * coordinates once approved.
 */
package com.torlarex.portal.identity;

/** The enrolment as stored: which request, for which key, hardware and server, and its answer. */
public final class IdentityRecord {
    /** The enrolment service the request went to. */
    public String enrolmentBaseUrl;
    /** The thumbprint (kid) of the machine key that signed the request. */
    public String keyThumbprint;
    public String deviceCode;
    public String hardwareId;
    /** Wall-clock time of the request. */
    public long requestedAtMillis;
    /** The server's id of the request. */
    public String requestId;
    /** The server's state: PENDING, APPROVED, REJECTED. */
    public String state;
    public String reason;
    /** Where an approved machine authenticates and talks to; null until approved. */
    public Coordinates coordinates;
}
