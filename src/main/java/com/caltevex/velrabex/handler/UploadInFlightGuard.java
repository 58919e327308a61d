package com.caltevex.velrabex.handler;

import eu.velrabex.base.logging.RvmLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-progress tracker for upload requests.
 *
 * <p>It only ensures that a second upload for the same payload
 * key is not started while one is already in flight.
 *
 * <p>Wrap each call site with the pattern:
 * <pre>
 *   if (UploadInFlightGuard.getInstance()
 *           .claim(myUploadKey)) {
 *       // start the upload and release the key
 *       // when it completes or fails
 *   }
 * </pre>
 *
 * <p>Entries older than 5 minutes may be claimed again so an
 * upload that never reports back cannot lock a key forever.
 */
public final class UploadInFlightGuard {

    /**
     * Entries older than this are assumed abandoned and may be
     * claimed again.
     */
    static final long CLAIM_EXPIRY_MILLIS = 5L * 60L * 1000L;

    /**
     * Maps each payload key to the time it was claimed; the concurrent map keeps claim and release
     * atomic across threads.
     */
    private final Map<String, Long> inFlight =
            new ConcurrentHashMap<>();

    private UploadInFlightGuard() {}

    private static final class Holder {
        static final UploadInFlightGuard guard =
                new UploadInFlightGuard();
    }

    public static UploadInFlightGuard getInstance() {
        return Holder.guard;
    }

    /**
     * Try to claim the payload key for upload.
     * @return true if the caller now owns the key and should
     *   release it when the call completes. false if another
     *   upload is already in flight for the same payload.
     */
    public boolean claim(String payloadKey) {
        return claim(payloadKey, System.currentTimeMillis());
    }

    /** Claim with an explicit current time. */
    boolean claim(String payloadKey, long nowMillis) {
        // An empty or null key always succeeds and is never stored, so it needs no release.
        if (payloadKey == null || payloadKey.isEmpty()) {
            return true; // no dedup without a key
        }
        // putIfAbsent makes only one of several racing callers succeed for a new key.
        Long prev = inFlight.putIfAbsent(payloadKey, nowMillis);
        if (prev == null) return true;
        // A claim less than 5 minutes old (300,000 ms) blocks the caller; a claim made at 0 still
        // blocks at 299,999 and can be taken over at 300,000.
        if (nowMillis - prev < CLAIM_EXPIRY_MILLIS) return false;
        // Entry expired, attempt to steal the slot.
        boolean stolen = inFlight.replace(payloadKey, prev, nowMillis);
        if (stolen) {
            RvmLogger.i("[UploadInFlightGuard.claim]"
                    + " the upload of " + payloadKey
                    + " never reported back after "
                    + (nowMillis - prev) / 1000
                    + " s \u2014 trying again");
        }
        return stolen;
    }

    /** Release a key after its upload completes. */
    public void release(String payloadKey) {
        // A null key is ignored, matching claim, which never stores it.
        if (payloadKey == null) return;
        inFlight.remove(payloadKey);
    }

    /** Query whether a key is currently in flight. */
    public boolean isInFlight(String payloadKey) {
        Long prev = payloadKey == null
                ? null : inFlight.get(payloadKey);
        // An expired entry reports false here even though it stays in the map until it is claimed
        // again or released.
        return prev != null
                && System.currentTimeMillis() - prev
                < CLAIM_EXPIRY_MILLIS;
    }

    /** Current number of tracked keys. */
    public int inFlightCount() {
        // Expired entries that have not been released are still counted.
        return inFlight.size();
    }
}
