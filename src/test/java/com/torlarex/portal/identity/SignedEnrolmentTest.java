/*
 * Tests that a machine enrols with the portal using a signed request and keeps the result. enrol
 * builds a SignedEnrolment on a fresh PortalStandIn. It supplies a freshly made P-256 signer, an
 * identity store held in a one-slot array, and fixed identity values. The single test then calls
 * step and refreshToken in order. It checks that the enrolment moves from PENDING to APPROVED and,
 * once the portal blocks the client, to BLOCKED.
 */
package com.torlarex.portal.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import standin.singapore.PortalStandIn;

/**
 * The machine's enrolment at the portal stand-in: a signed request waits for approval, the approved
 * machine gets its coordinates and tokens, and a machine the portal blocks is refused.
 */
public class SignedEnrolmentTest {

    /**
     * Created anew for every test and closed in closePortal, so no approval or block carries over
     * from one test to the next.
     */
    private PortalStandIn portal;
    private SignedEnrolment enrolment;

    @Before
    public void enrol() throws Exception {
        portal = new PortalStandIn();
        // A new EC key pair on the named curve secp256r1 is made for every test.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        // The device keystore's part: one P-256 key that signs.
        MachineSigner signer = new MachineSigner() {
            @Override public ECPublicKey publicKey() {
                return (ECPublicKey) pair.getPublic();
            }

            // SHA256withECDSA returns a DER-encoded ECDSA signature, which is what signDer hands
            // back to the enrolment.
            @Override public byte[] signDer(byte[] data) throws GeneralSecurityException {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(pair.getPrivate());
                signature.update(data);
                return signature.sign();
            }
        };
        // The identity store's only memory. The store below reads and writes this single cell, and
        // it starts null, so the first step finds no saved identity.
        IdentityRecord[] stored = new IdentityRecord[1];
        // Two of these values come back in the assertions: the portal is approved and addressed by
        // "SG-0001", and the last argument prints log lines to standard output.
        enrolment = new SignedEnrolment(
                new SignedEnrolment.Settings() {
                    @Override public boolean enabled() { return true; }
                    @Override public String enrolmentBaseUrl() { return portal.url(); }
                },
                new SignedEnrolment.KeyAccess() {
                    // load and create hand out the same signer, so the request is signed with the
                    // key made above whichever of the two the enrolment calls.
                    @Override public MachineSigner load() { return signer; }
                    @Override public MachineSigner create() { return signer; }
                },
                new IdentityStore() {
                    @Override public IdentityRecord load() { return stored[0]; }
                    @Override public void save(IdentityRecord identity) { stored[0] = identity; }
                    @Override public void clear() { stored[0] = null; }
                },
                new OkHttpTransport(), new ServerClock(System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L),
                () -> "SG-0001", () -> "board-7", () -> "0405060708090A0B0C0D0E0F", () -> "3.0.0",
                System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L, () -> UUID.randomUUID().toString(),
                null, line -> System.out.println(line));
    }

    @After
    public void closePortal() {
        portal.close();
    }

    @Test
    public void enrolsWaitsForApprovalAndIsRefusedOnceBlocked() throws Exception {
        // The first step sends the request; until the portal approves, the state stays PENDING and
        // there are no coordinates.
        enrolment.step();
        assertEquals(SignedEnrolment.State.PENDING, enrolment.state());
        assertNull("no coordinates before approval", enrolment.coordinates());

        // Approves by the same "SG-0001" the enrolment was built with; only the next step picks
        // the approval up.
        portal.approve("SG-0001");
        enrolment.step();
        assertEquals(SignedEnrolment.State.APPROVED, enrolment.state());
        Coordinates coordinates = enrolment.coordinates();
        assertNotNull(coordinates);
        // The client id is "machine-" followed by that value, and the same id is the key for
        // issuedTo and block below.
        assertEquals("machine-SG-0001", coordinates.clientId);
        assertEquals(portal.issuedTo("machine-SG-0001"), enrolment.token());
        assertNotNull(enrolment.api());

        // The block shows at the next token request: refreshToken throws MachineBlockedException
        // with the portal's error text, and the step after it moves the state to BLOCKED.
        portal.block("machine-SG-0001");
        try {
            enrolment.refreshToken();
            fail("a blocked machine gets no token");
        } catch (MachineBlockedException e) {
            assertEquals("unauthorized_client: machine blocked", e.getMessage());
        }
        enrolment.step();
        assertEquals(SignedEnrolment.State.BLOCKED, enrolment.state());
    }
}
