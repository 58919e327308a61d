/*
 * Four constants; OTHER comes first and so has ordinal 0.
 */
package com.velneria.timapi.constants;

public enum Cvm {

    OTHER,

    NO_CVM,

    PIN_SIGNATURE,

    SIGNATURE

}
