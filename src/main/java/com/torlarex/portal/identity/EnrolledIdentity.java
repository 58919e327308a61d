package com.torlarex.portal.identity;

import java.io.IOException;

/** The machine's identity at the portal, as the portal clients use it. */
public interface EnrolledIdentity {

    /** Runs the enrolment step now. */
    void kick();

    SignedEnrolment.State state();

    /** The portal API client; null until approved. */
    MachineApi api();

    /** Approved, with a token source. */
    boolean approved();

    /** A valid access token. */
    String token() throws IOException;

    /** A freshly issued access token. */
    String refreshToken() throws IOException;

    /** The approved coordinates; null until approved. */
    Coordinates coordinates();

    SignedEnrolment.Snapshot snapshot();
}
