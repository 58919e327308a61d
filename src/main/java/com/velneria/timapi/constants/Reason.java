/*
 * Fourteen constants; values() lists them in declaration order, from OK through OTHER_KEY.
 */
package com.velneria.timapi.constants;

public enum Reason {

    OK,

    CORR,

    STOP,

    CARD_READER,

    AUTO_CONFIRM,

    TIMEOUT,

    CODE_OK,

    CODE_NOK,

    PIN_OK,

    PIN_NOK,

    F1,

    F2,

    F3,

    OTHER_KEY

}
