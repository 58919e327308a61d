package com.velneria.timapi.constants;

/**
 * Enumeration of available tags used in request containing the
 * tag PRINT_FORMAT.
 */
public enum PrintFormat {

    /**
     * The ON_DEVICE variants differ only in whether receipt text or fields are also returned.
     */
    NO_PRINT,
    NORMAL,
    ON_DEVICE,
    FIELDS_ONLY,
    ON_DEVICE_WITH_RECEIPT,
    ON_DEVICE_WITH_FIELDS

}
