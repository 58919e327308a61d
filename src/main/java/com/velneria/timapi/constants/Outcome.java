package com.velneria.timapi.constants;

/**
 * Indicates outcome of transaction.
 * Possible values:
 * <ul>
 * <li>SUCCESSFUL</li>
 * <li>FAILED</li>
 * <li>PARTIAL</li>
 * </ul>
 */
public enum Outcome {
    /**
     * PARTIAL is a third outcome, distinct from both SUCCESSFUL and FAILED.
     */
    SUCCESSFUL,
    FAILED,
    PARTIAL
}
