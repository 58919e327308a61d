/*
 * Fixed set of categories assigned to a HardwareParameter through its group field.
 */
package com.torlarex.velrabex.events;

public enum HardwareGroup {
    BACKEND,
    ELECTRONICS,
    DOORS,
    MEASURING,
    SCANNING,
    MOVING,
    PHOTO_EYES,
    EXTERNAL,
}
