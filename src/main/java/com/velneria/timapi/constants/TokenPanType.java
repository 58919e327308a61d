package com.velneria.timapi.constants;

/**
 * Type of Token PAN
 */
public enum TokenPanType
{
    /**
     * OTHER covers token PANs that are neither GTS nor BNR2.
     */
    GTS,
    BNR2,
    OTHER
}
