/*
 * Four constants in declaration order, SHOW_SIGNATURE_CAPTURE with ordinal 0.
 */
package com.velneria.timapi.constants;

public enum DialogFunctions {

    SHOW_SIGNATURE_CAPTURE,

    SHOW_DIALOG,

    SEND_CARD_COMMAND,

    PRINT_ON_TERMINAL

}
