/*
 * Lists seven transaction types, VOUCHER through PENDING, in declared order.
 */
package caltevex.velrabex.base.entity;

public enum TransactionTypeEnum {
    VOUCHER, DONATION,
    CREDIT, PAYLAH, EZLINK,
    PAYNOW, PENDING
}
