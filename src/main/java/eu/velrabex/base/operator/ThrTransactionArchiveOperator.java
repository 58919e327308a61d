/*
 * Gives single-instance access to the transaction archive table through its generated DAO, which
 * is taken from DatabaseUtil's session the first time any method needs it and then cached. Queries
 * filter by date text, voucher id or printed flag. The date queries compare Date_time as a string,
 * which orders correctly only when the stored values use the same fixed-width yyyyMMddHHmmss
 * digits built in getAllLast24h.
 */
package eu.velrabex.base.operator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.dao.ThrTransactionArchiveEntityDao;
import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;
import caltevex.velrabex.base.utils.DatabaseUtil;

public class ThrTransactionArchiveOperator {
    private ThrTransactionArchiveEntityDao entityDao;

    public List<ThrTransactionArchiveEntity> getAllFromDb() {
        return getEntityDao().queryBuilder().list();
    }

    public void insertOrReplace(ThrTransactionArchiveEntity entity) {
        getEntityDao().insertOrReplace(entity);
    }

    public List<ThrTransactionArchiveEntity> getAllByDate(String date) {
        // Prefix match: every row whose Date_time starts with the given text, so a day prefix
        // selects that whole day; a null argument becomes the pattern "null%".
        return getEntityDao().queryBuilder().where(ThrTransactionArchiveEntityDao.Properties.Date_time.like(date + "%")).list();
    }

    public List<ThrTransactionArchiveEntity> getAllLast24h() {
        // 24 h is 86,400,000 ms back from now. It is formatted in the default time zone, so stored
        // values must use the same zone for the string comparison to line up.
        final long last24h = System.currentTimeMillis() - (1000L * 60L * 60L * 24L);
        String startTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(last24h));
        return getEntityDao().queryBuilder().where(ThrTransactionArchiveEntityDao.Properties.Date_time.ge(startTimestamp)).list();
    }

    public ThrTransactionArchiveEntity getByVoucherId(String voucherId) {
        // Expects at most one row per voucher id.
        return getEntityDao().queryBuilder().where(ThrTransactionArchiveEntityDao.Properties.VoucherId.eq(voucherId)).unique();
    }

    /**
     * Rows whose voucher is still marked unprinted, oldest first.
     */
    public List<ThrTransactionArchiveEntity> getUnprintedVouchers() {
        return getEntityDao().queryBuilder()
                .where(ThrTransactionArchiveEntityDao.Properties.VoucherPrinted.eq(false))
                .orderAsc(ThrTransactionArchiveEntityDao.Properties.Time_mills)
                .list();
    }

    public ThrTransactionArchiveEntityDao getEntityDao() {
        // Resolved on first use rather than in the constructor, so the singleton can exist before
        // the database session does.
        if (entityDao == null) {
            entityDao = DatabaseUtil.getInstance().getDaoSession().getThrTransactionArchiveEntityDao();
        }

        return entityDao;
    }

    public static ThrTransactionArchiveOperator getInstance() {
        return ThrTransactionArchiveOperatorHolder.handler;
    }

    private static final class ThrTransactionArchiveOperatorHolder {
        static final ThrTransactionArchiveOperator handler = new ThrTransactionArchiveOperator();
    }

}
