/*
 * Five constants, SUPPRESS_HEADER with ordinal 0 and SUPPRESS_FOOTER with 4.
 */
package com.velneria.timapi.constants;

public enum PrintFlag {

    SUPPRESS_HEADER,

    SUPPRESS_SIGNATURE,

    SUPPRESS_ECR_INFO,

    SUPPRESS_EFT_INFO,

    SUPPRESS_FOOTER

}
