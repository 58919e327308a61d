package com.velneria.timapi.constants;

/**
 * Enumeration of account types.
 */
public enum AccountType {

    /**
     * Same three constants as AllowedAccounts, but the two enums are distinct types and never
     * convert into each other.
     */
    CHEQUE,
    SAVINGS,
    CREDIT

}
