package com.velneria.timapi.constants;

/**
 * status function
 *
 * Types of status messages to subscribe or unsubscribe for in requests
 * Bit flags of *supported* (sent) status functions for a client in EventServiceFeatureResponse
 */
public enum StatusFunctions
{
    /**
     * Each value stands for one status message type that a client can subscribe to or unsubscribe
     * from.
     */
    FEATURE_REQUEST,
    TERMINAL_STATUS,
    SYSTEM_INFORMATION,
    APPLICATION_INFORMATION,
    HARDWARE_INFORMATION,
    KEEP_ALIVE,
    LICENSE_CHANGED,
    VAS_INFO,
    ERROR,
    CHANGE_LANGUAGE,
    KEY_PRESS,
    CONFIGURATION_CHANGED,
    WAKE_UP,
    TRANSACTION_INFO_REQUEST,
}
