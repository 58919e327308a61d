package com.velneria.timapi.constants;

/**
 * Enumeration af available accessibility options
 */
public enum AccessibilityOptionType {
    /**
     * VOLUME is the only accessibility option type declared so far.
     */
    VOLUME
}
