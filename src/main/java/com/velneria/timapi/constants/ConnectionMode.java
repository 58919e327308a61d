package com.velneria.timapi.constants;

/**
 * List of supported devices connection modes
 */
public enum ConnectionMode {

    /**
     * NONE is the value for when no connection mode applies.
     */
    BROADCAST,

    ON_FIX_IP,

    PCL,

    INTENT,

    NONE

}
