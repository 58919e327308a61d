package com.velneria.timapi.constants;

/**
 * Payment protocols:
 * <ul>
 * <li>EP2</li>
 * <li>EV</li>
 * <li>VM</li>
 * <li>V3CXML</li>
 * <li>CTAP</li>
 * <li>OTHER</li>
 * </ul>
 */
public enum PaymentProtocol {
    /**
     * OTHER covers any payment protocol not listed before it.
     */
    EP2,
    EV,
    VM,
    V3CXML,
    CTAP,
    OTHER
}
