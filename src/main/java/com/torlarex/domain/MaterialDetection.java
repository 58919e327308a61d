package com.torlarex.domain;

/**
 * Material-detection modes: which article classes to accept at the scan stage.
 * {@link #ALL} combines the bottle and can bits.
 */
public class MaterialDetection {
    /** Disables every detection. */
    public static final Integer NONE = 0;

    /** Bottles only. */
    public static final Integer ONLY_BOTTLES = 1;

    /** Cans only. */
    public static final Integer ONLY_CANS = 2;

    /** Bottles and cans. */
    public static final Integer ALL = 3;
}
