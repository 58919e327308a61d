/*
 * Three constants; CARDHOLDER has ordinal 0, BOTH 1 and MERCHANT 2.
 */
package com.velneria.timapi.constants;

public enum Recipient {

    CARDHOLDER,

    BOTH,

    MERCHANT

}
