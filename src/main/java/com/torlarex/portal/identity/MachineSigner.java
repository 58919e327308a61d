package com.torlarex.portal.identity;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;

/**
 * The machine key, exposed only as a signing capability: the interface has no way to hand the
 * private key over.
 */
public interface MachineSigner {

    /** The public half, for the JWK in the enrolment request and as the {@code kid} source. */
    ECPublicKey publicKey();

    /** SHA256withECDSA over {@code data}, DER-encoded, as the JCA produces it. */
    byte[] signDer(byte[] data) throws GeneralSecurityException;
}
