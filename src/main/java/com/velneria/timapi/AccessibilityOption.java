/*
 * Pairs an accessibility option type with its string value. Both are fixed at construction, and
 * AccessibilityOptionList saves and restores an option by exactly these two fields.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.AccessibilityOptionType;

/** One accessibility option and its value. */
public class AccessibilityOption {

    private final AccessibilityOptionType type;
    private final String value;

    public AccessibilityOption(AccessibilityOptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    public AccessibilityOptionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

}
