/*
 * Five signal colour constants, one of them OFF, with no behaviour attached.
 */
package com.torlarex.velrabex.events;

public enum SignalColour {
    RED, GREEN, BLUE, YELLOW, OFF
}
