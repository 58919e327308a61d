/*
 * Three constants; CLEAN_READERS has ordinal 0, TRANSMIT_TELD ordinal 2.
 */
package com.velneria.timapi.constants;

public enum MaintenanceType {

    CLEAN_READERS,

    CALIBRATE_TOUCH_SCREEN,

    TRANSMIT_TELD

}
