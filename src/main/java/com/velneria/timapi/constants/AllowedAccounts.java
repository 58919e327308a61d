package com.velneria.timapi.constants;

/**
 * The list of allowed accounts for the account verification transaction
 */
public enum AllowedAccounts {

    /**
     * Mirrors AccountType constant by constant; a new account kind has to be added to both.
     */
    CHEQUE,
    SAVINGS,
    CREDIT

}
