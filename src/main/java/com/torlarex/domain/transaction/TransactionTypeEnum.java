/*
 * Transaction kinds; this PENDING is a separate constant from TransactionsStatusEnum.PENDING even
 * though the names match.
 */
package com.torlarex.domain.transaction;

public enum TransactionTypeEnum {

  VOUCHER,
  DONATION,
  CREDIT,
  PAYLAH,
  EZLINK,
  PAYNOW,
  PENDING
}
