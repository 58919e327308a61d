/*
 * Exposes voucher bookkeeping through one shared instance whose every method forwards its
 * arguments unchanged to the DataSourceOperator instance, so results, null handling and failures
 * come from that operator.
 */
package com.torlarex.database.repository;

import com.torlarex.domain.repository.VoucherRepository;

import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * The {@link VoucherRepository} backed by {@link DataSourceOperator}.
 *
 * <p>A thin facade: it delegates straight to {@link DataSourceOperator}.
 */
public final class DataSourceVoucherRepository implements VoucherRepository {

    private static final DataSourceVoucherRepository INSTANCE = new DataSourceVoucherRepository();

    public static DataSourceVoucherRepository get() {
        return INSTANCE;
    }

    /**
     * Marking is a single operator call that returns a boolean, not an isVoucherUsed lookup
     * followed by a separate write.
     */
    @Override
    public boolean tryMarkVoucherUsed(String ticketId, String ticketNo) {
        return DataSourceOperator.getInstance().tryMarkVoucherUsed(ticketId, ticketNo);
    }

    @Override
    public boolean isVoucherUsed(String ticketId) {
        return DataSourceOperator.getInstance().isVoucherUsed(ticketId);
    }

    /**
     * The returned count comes straight from the operator.
     */
    @Override
    public int deleteUsedVouchersOlderThan(long beforeDate) {
        return DataSourceOperator.getInstance().deleteUsedVouchersOlderThan(beforeDate);
    }
}
