/*
 * Enumerates twenty-one card entry modes, with UNSPECIFIED first at ordinal 0.
 */
package com.velneria.timapi.constants;

/**
 * Type of card entry mode used for this transaction.
 */
public enum PosEntryMode {
    UNSPECIFIED,
    MANUAL,
    MAG_STRIPE_INCOMPLETE,
    BAR_CODE,
    OCR,
    ICC,
    ICC_PAN,
    REFERENCE_BASED,
    BLUETOOTH_LOW_ENERGY,
    QRC_ON_TERMINAL,
    QRC_ON_MOBILE,
    TOKEN_BASED_ECOMMERCE,
    /**
     * The four magnetic stripe modes run consecutively from ordinal 12 to 15, after the
     * token-based e-commerce mode.
     */
    MAG_STRIPE,
    MAG_STRIPE_FALLBACK,
    MAG_STRIPE_FALLBACK_AGAIN,
    MAG_STRIPE_FALLBACK_ICC_FAIL,
    EMERGENCY_DATA_ENTRY,
    ECOMMERCE,
    CTLESS_ICC,
    CTLESS_MAG_STRIGE,
    CTLESS_ICC_PAN
}
