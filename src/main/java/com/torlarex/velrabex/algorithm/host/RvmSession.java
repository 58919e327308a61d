/*
 * Holds one process-wide RvmAlgorithm reference. The field is volatile, so a set on one thread is
 * visible to get on others, and get returns null until set is called.
 */
package com.torlarex.velrabex.algorithm.host;

import com.torlarex.velrabex.algorithm.RvmAlgorithm;

/**
 * Process-wide holder for the current algorithm instance.
 */
public final class RvmSession
{
    private static volatile RvmAlgorithm algorithm;

    private RvmSession() { }

    public static void set( RvmAlgorithm algorithm )
    {
        RvmSession.algorithm = algorithm;
    }

    public static RvmAlgorithm get()
    {
        return algorithm;
    }
}
