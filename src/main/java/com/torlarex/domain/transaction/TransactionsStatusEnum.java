/*
 * Four transaction outcomes; valueOf accepts only these exact upper-case names.
 */
package com.torlarex.domain.transaction;

public enum TransactionsStatusEnum {
  SUCCESS,

  FAILED,

  PENDING,

  REJECTED
}
