/*
 * Holds the accessibility mode and the options for a transaction, and converts them to and from a
 * TimSavedState tree. createSavedState writes the mode as a value and each option as a child
 * state; the TimSavedState constructor reads the same tags back. The tag strings on both sides
 * must stay identical, or a restore loses data.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.AccessibilityOptionType;
import com.velneria.timapi.internal.TimSavedState;

import java.util.ArrayList;
import java.util.List;

/** The accessibility mode and options sent with a transaction. */
public class AccessibilityOptionList {

    private Long accessibilityMode;
    /**
     * The list is final but mutable; callers add options through getAccessibilityOptions.
     */
    private final List<AccessibilityOption> accessibilityOptions = new ArrayList<>();

    public AccessibilityOptionList() {
    }

    /**
     * The copy gets a new list holding the same option objects, so adding to or removing from one
     * list does not affect the other.
     */
    public AccessibilityOptionList(AccessibilityOptionList other) {
        this.accessibilityMode = other.accessibilityMode;
        this.accessibilityOptions.addAll(other.accessibilityOptions);
    }

    public Long getAccessibilityMode() {
        return accessibilityMode;
    }

    public void setAccessibilityMode(Long accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
    }

    /**
     * This returns the live list, not a copy; changes to it change this object.
     */
    public List<AccessibilityOption> getAccessibilityOptions() {
        return accessibilityOptions;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(accessibilityMode=" + accessibilityMode + " accessibilityOptions=" + accessibilityOptions + ")";
    }

    /**
     * Mirrors createSavedState: the mode comes from "accessibilityMode", and each
     * "accessibilityOption" child gives back its type and value in saved order.
     */
    public AccessibilityOptionList(TimSavedState savedState) {
        this.accessibilityMode = savedState.getLong("accessibilityMode");
        for (TimSavedState option : savedState.allSavedState("accessibilityOption")) {
            accessibilityOptions.add(new AccessibilityOption(option.getEnum("type", AccessibilityOptionType.class), option.getString("value")));
        }
    }

    public TimSavedState createSavedState() {
        TimSavedState savedState = new TimSavedState("accessibilityOptionList");
        savedState.addLong("accessibilityMode", accessibilityMode);
        for (AccessibilityOption option : accessibilityOptions) {
            // Each option gets its own child state, so options keep their list order across a save
            // and restore.
            TimSavedState optionState = new TimSavedState("accessibilityOption");
            optionState.addEnum("type", option.getType());
            optionState.addString("value", option.getValue());
            savedState.addSavedState(optionState);
        }
        return savedState;
    }
}
