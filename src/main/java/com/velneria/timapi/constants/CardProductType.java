package com.velneria.timapi.constants;

/**
 * Product type of card account:
 * <ul>
 * <li>DEBIT</li>
 * <li>CREDIT</li>
 * <li>COMMERCIAL</li>
 * <li>PREPAID</li>
 * <li>OTHER</li>
 * </ul>
 */
public enum CardProductType {
    /**
     * OTHER covers any card product type not listed before it.
     */
    DEBIT,
    CREDIT,
    COMMERCIAL,
    PREPAID,
    OTHER
}
