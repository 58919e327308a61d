package com.velneria.timapi.constants;

/**
 * Describes type of mobile top-up request. Can either reflect request for loading a credit on a mobile
 * device or a charge reversal.
 */
public enum MobileTopupType {
    /**
     * Only two request kinds. REVERSAL reverses a charge, PURCHASE loads credit.
     */
    PURCHASE,
    REVERSAL
}
