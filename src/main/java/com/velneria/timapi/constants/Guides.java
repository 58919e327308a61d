/*
 * Twelve constants in declaration order, RETAIL with ordinal 0 and CERTIFICATION with ordinal 11.
 */
package com.velneria.timapi.constants;

public enum Guides {

    RETAIL,

    UNATTENDED,

    ADVANCED_RETAIL,

    BANKING,

    PETROL,

    DIALOG,

    REMOTE,

    GASTRO,

    HOSPITALITY,

    VALUE_ADDED_SERVICES,

    AUSTRIAN_USE_CASES,

    CERTIFICATION

}
