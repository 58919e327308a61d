package com.torlarex.portal.dm.offline;

/**
 * The checksums of the add and block sets the machine and the portal compare: the sum (modulo
 * 2^64) of a mixed value of each entry, so the order entries arrive in does not matter.
 */
final class SetChecksums {

    private SetChecksums() {
    }

    static long addBlocked(long sum, long key) {
        return sum + mix(key);
    }

    static long addAdded(long sum, int fingerprint) {
        return sum + mix(fingerprint & 0xFFFF_FFFFL);
    }

    /** The SplitMix64 finaliser. */
    static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
