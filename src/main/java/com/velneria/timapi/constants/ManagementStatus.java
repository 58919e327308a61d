/*
 * Two constants; CLOSED comes first with ordinal 0, OPEN has 1.
 */
package com.velneria.timapi.constants;

public enum ManagementStatus {

    CLOSED,

    OPEN

}
