/*
 * Two constants; NONE has ordinal 0 and SIGNATURE ordinal 1.
 */
package com.velneria.timapi.constants;

public enum MerchantAction {

    NONE,

    SIGNATURE

}
