package com.torlarex.domain.repository;

/** Outward voucher repository port (dependency inversion); it carries no infra or Android types. */
public interface VoucherRepository {

  /**
   * Check and mark a voucher as used in one step.
   *
   * @param voucherCode the scanned voucher code.
   * @param orderId the order the voucher is used for.
   * @return {@code true} if the voucher was marked by this call; {@code false} if it was already used.
   */
  boolean tryMarkVoucherUsed(String voucherCode, String orderId);

  /** Whether a voucher has already been redeemed. */
  boolean isVoucherUsed(String voucherCode);

  /**
   * Delete used-voucher records older than the given cutoff.
   *
   * @param olderThanEpochMillis the cutoff in epoch milliseconds.
   * @return the number of rows removed.
   */
  int deleteUsedVouchersOlderThan(long olderThanEpochMillis);
}
