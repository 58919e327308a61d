/*
 * Two constants; SCREENSHOT has ordinal 0 and DEVICE_MAINTENANCE ordinal 1.
 */
package com.velneria.timapi.constants;

public enum RemoteFunctions {

    SCREENSHOT,

    DEVICE_MAINTENANCE

}
