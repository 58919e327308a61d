/*
 * Holds a keystore private key and its EC public key and signs data with SHA256withECDSA,
 * returning the signature DER-encoded. The nested Access class looks the key up under the fixed
 * alias. It returns null when the alias is absent, when the entry is not a private-key entry, or
 * when its certificate is missing or carries a non-EC key. Its create method generates a P-256
 * signing key, trying StrongBox first on API 28 and later and falling back to the default keystore
 * when the provider throws, then reads the key back through load. Instances are built only inside
 * load, so every signer has passed those checks.
 */
package com.torlarex.portal.identity;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

/**
 * Android Keystore-backed machine identity. The private key stays in the keystore; signing
 * goes through {@link Signature#initSign}.
 */
public final class KeystoreMachineKey implements MachineSigner {

    /** Keystore alias of the machine key. */
    public static final String ALIAS = "sg-machine-identity";
    /**
     * One provider name both opens the keystore and picks the key-pair generator, so generated
     * keys land where load looks for them.
     */
    private static final String PROVIDER = "AndroidKeyStore";

    /**
     * Keystore key handle taken from the entry; signDer is its only user.
     */
    private final PrivateKey privateKey;
    /**
     * Taken from the entry's certificate, not from the private key.
     */
    private final ECPublicKey publicKey;

    private KeystoreMachineKey(PrivateKey privateKey, ECPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public ECPublicKey publicKey() {
        return publicKey;
    }

    @Override
    public byte[] signDer(byte[] data) throws GeneralSecurityException {
        // A new Signature on each call, so concurrent calls share no signing state.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    /**
     * {@link SignedEnrolment.KeyAccess} backed by the Android Keystore.
     *
     * {@link #load()} returns {@code null} until {@link #create()} has run; it never generates
     * a key itself.
     */
    public static final class Access implements SignedEnrolment.KeyAccess {

        @Override
        public MachineSigner load() throws GeneralSecurityException {
            KeyStore keyStore = keyStore();
            if (!keyStore.containsAlias(ALIAS)) return null;

            // Read with a null protection parameter, so no password is involved.
            KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) return null;

            KeyStore.PrivateKeyEntry pair = (KeyStore.PrivateKeyEntry) entry;
            Certificate cert = pair.getCertificate();
            // A missing certificate or non-EC key is treated like an absent alias, so callers get
            // null instead of an exception.
            if (cert == null || !(cert.getPublicKey() instanceof ECPublicKey)) return null;
            return new KeystoreMachineKey(pair.getPrivateKey(), (ECPublicKey) cert.getPublicKey());
        }

        @Override
        public MachineSigner create() throws GeneralSecurityException {
            // Prefer StrongBox where present, otherwise fall back to the default keystore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // load runs inside the try as well, so a ProviderException from generation or from
                // reading back triggers the fallback; other GeneralSecurityExceptions propagate.
                try {
                    generate(true);
                    return load();
                } catch (ProviderException ignored) {
                    // no StrongBox on this device: fall back below
                }
            }
            // Reached on devices below API 28 and after a StrongBox failure; the key uses the same
            // alias, so load finds it either way.
            generate(false);
            return load();
        }

        /**
         * Limits the key to signing with a SHA-256 digest, the combination signDer requests.
         */
        private static void generate(boolean strongBox) throws GeneralSecurityException {
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256);
            // The version check repeats create's guard because setIsStrongBoxBacked exists only
            // from API 28.
            if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spec.setIsStrongBoxBacked(true);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
            generator.initialize(spec.build());
            // The returned pair is discarded: the provider stores the key under ALIAS and load
            // fetches it back.
            generator.generateKeyPair();
        }

        private static KeyStore keyStore() throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            try {
                // Opens the Android keystore with no stream; IOException is wrapped so callers
                // handle a single exception type.
                keyStore.load(null);
            } catch (IOException e) {
                throw new GeneralSecurityException("cannot open AndroidKeyStore", e);
            }
            return keyStore;
        }
    }
}
