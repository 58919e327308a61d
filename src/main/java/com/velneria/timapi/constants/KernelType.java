package com.velneria.timapi.constants;

/**
 * Transaction information, type of kernel: kernel for Mag Stripe (PURE) or for EMV, contact or
 * contactless.
 * Possible values:
 * <ul>
 * <li>KERNEL_PURE</li>
 * <li>EMV_CONTACT</li>
 * <li>ENTRY_POINT</li>
 * <li>KERNEL1</li>
 * <li>KERNEL2</li>
 * <li>KERNEL3</li>
 * <li>KERNEL4</li>
 * <li>KERNEL5</li>
 * <li>KERNEL6</li>
 * <li>KERNEL7</li>
 * <li>KERNEL8</li>
 * <li>KERNEL2A</li>
 * </ul>
 */
public enum KernelType {
    /**
     * KERNEL2A is declared last, after KERNEL8, rather than next to KERNEL2. Keep this order in
     * mind if anything relies on declaration order.
     */
    KERNEL_PURE,
    EMV_CONTACT,
    ENTRY_POINT,
    KERNEL1,
    KERNEL2,
    KERNEL3,
    KERNEL4,
    KERNEL5,
    KERNEL6,
    KERNEL7,
    KERNEL8,
    KERNEL2A
}
