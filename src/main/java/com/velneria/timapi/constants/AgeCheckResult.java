package com.velneria.timapi.constants;

/**
 * ageCheckResult, result code from an age check performed by the issuer / bank.
 */
public enum AgeCheckResult {

    /**
     * NO_AGE_CHECK_PERFORMED and NOT_SUPPORTED_BY_BANK are kept apart from NOK, so a missing check
     * is never read as a failed one.
     */
    OK,
    NOK,
    NO_AGE_CHECK_PERFORMED,
    NOT_SUPPORTED_BY_BANK

}
