/*
 * Lists four transaction outcomes: success, failed, pending and rejected.
 */
package caltevex.velrabex.base.entity;

public enum TransactionsStatusEnum {
    SUCCESS,
    FAILED,
    PENDING,
    REJECTED
}
