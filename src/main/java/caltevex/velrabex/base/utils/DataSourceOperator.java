/*
 * Puts every local table behind one process-wide object. Each method fetches the current session,
 * runs one greenDAO query, insert, update or delete, and returns plain results. The session is
 * taken from DatabaseUtil on every call and never cached here, so all methods throw
 * IllegalStateException until the database has been opened. Lookups return the first match or
 * null, and bulk writes use the DAO's transaction methods. The nested PocDao and the snapshot
 * methods follow the same pattern for camera records and pending image uploads.
 */
package caltevex.velrabex.base.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.dao.BarCodeDmCodeInfoDao;
import caltevex.velrabex.base.dao.BarCodeInfoDao;
import caltevex.velrabex.base.dao.CommonUserEntityDao;
import caltevex.velrabex.base.dao.ContainersDao;
import caltevex.velrabex.base.dao.DaoSession;
import caltevex.velrabex.base.dao.DeliveryRecordEntityDao;
import caltevex.velrabex.base.dao.DmCodeVersionEntityDao;
import caltevex.velrabex.base.dao.MonitorImgEntityDao;
import caltevex.velrabex.base.dao.PocEntityDao;
import caltevex.velrabex.base.dao.RubbishPostEntityDao;
import caltevex.velrabex.base.dao.UploadRunningLogEntityDao;
import caltevex.velrabex.base.dao.UsedVoucherIdDao;
import caltevex.velrabex.base.dao.WriteOffEntityDao;
import caltevex.velrabex.base.entity.BarCodeDmCodeInfo;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DeliveryRecordEntity;
import caltevex.velrabex.base.entity.DmCodeVersionEntity;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.entity.PocEntity;
import caltevex.velrabex.base.entity.RubbishPostEntity;
import caltevex.velrabex.base.entity.UploadRunningLogEntity;
import caltevex.velrabex.base.entity.UsedVoucherId;
import caltevex.velrabex.base.entity.WriteOffEntity;

/**
 * The local store of the RVM app: reads and writes the tables of the greenDAO session that
 * {@link DatabaseUtil} opened.
 */
public class DataSourceOperator {

    /**
     * Rows per transaction when a whole barcode list is stored.
     */
    private static final int BARCODE_CHUNK = 500;

    /**
     * Holds no state of its own; every PocDao call also goes through session().
     */
    private final PocDao pocDao = new PocDao();

    public static DataSourceOperator getInstance() {
        // The holder class loads on the first call, so class initialization creates the instance
        // lazily and thread-safely.
        return Holder.INSTANCE;
    }

    private static final class Holder {
        static final DataSourceOperator INSTANCE = new DataSourceOperator();
    }

    /**
     * Called at the start of every method, so a database opened later is picked up without
     * rebuilding this object.
     */
    private static DaoSession session() {
        DaoSession daoSession = DatabaseUtil.getInstance().getDaoSession();
        if (daoSession == null) {
            // Turns a database that is not yet open into an immediate, clear error instead of a
            // NullPointerException deep inside a query.
            throw new IllegalStateException("database not open");
        }
        return daoSession;
    }

    // ---- DAOs used directly ----

    public CommonUserEntityDao getCommonUserEntityDao() {
        return session().getCommonUserEntityDao();
    }

    public ContainersDao getContainersDao() {
        return session().getContainersDao();
    }

    public RubbishPostEntityDao getRubbishPostEntityDao() {
        return session().getRubbishPostEntityDao();
    }

    /**
     * The snapshots waiting for upload to OSS are kept by this operator itself.
     */
    public DataSourceOperator getMonitorImgDao() {
        // Returns this object so callers reach the snapshot methods below under that name; there
        // is no separate DAO object.
        return this;
    }

    public PocDao getPocDao() {
        return pocDao;
    }

    // ---- Barcode list (articles) and their DM codes ----

    public BarCodeInfo queryBarCodeInfo(String barcode) {
        // limit(1) reads only the first matching row, even if the barcode is stored more than
        // once.
        List<BarCodeInfo> list = session().getBarCodeInfoDao().queryBuilder()
                .where(BarCodeInfoDao.Properties.Barcode.eq(barcode)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores the article; an article of the same barcode is replaced.
     */
    public void insertBarCodeInfoToDb(BarCodeInfo barCodeInfo) {
        // Copying the stored row's id makes insertOrReplace overwrite that row. Without it, a new
        // id would add a second row for the same barcode.
        BarCodeInfo stored = queryBarCodeInfo(barCodeInfo.getBarcode());
        if (stored != null) {
            barCodeInfo.setId(stored.getId());
        }
        session().getBarCodeInfoDao().insertOrReplace(barCodeInfo);
    }

    public long countBarCodeInfoDao() {
        return session().getBarCodeInfoDao().count();
    }

    public void deleteBarcode() {
        session().getBarCodeInfoDao().deleteAll();
    }

    /**
     * Stores a whole barcode list, in transactions of {@link #BARCODE_CHUNK} rows.
     */
    public void insertOrReplaceBarcodesChunked(List<BarCodeInfo> barcodes) {
        BarCodeInfoDao dao = session().getBarCodeInfoDao();
        // For example, 1200 rows give transactions over rows 0-499, 500-999 and 1000-1199. An
        // empty list runs none.
        for (int from = 0; from < barcodes.size(); from += BARCODE_CHUNK) {
            // subList is a view of the caller's list, so that list must not be structurally
            // changed while this loop runs.
            dao.insertOrReplaceInTx(barcodes.subList(from, Math.min(from + BARCODE_CHUNK, barcodes.size())));
        }
    }

    public void deleteBarcodeDmCodes() {
        session().getBarCodeDmCodeInfoDao().deleteAll();
    }

    public void insertDmCodesForBarcode(String barcode, List<String> dmCodes) {
        List<BarCodeDmCodeInfo> rows = new ArrayList<>();
        for (String dmCode : dmCodes) {
            // A null id lets the database assign one. Each DM code becomes its own row, and
            // duplicates in the input are stored as given.
            rows.add(new BarCodeDmCodeInfo(null, barcode, dmCode));
        }
        // All rows for the barcode are written in one transaction.
        session().getBarCodeDmCodeInfoDao().insertInTx(rows);
    }

    public boolean existsDmCodeForBarcode(String barcode, String dmCode) {
        // Both the barcode and the DM code must match; count() answers without loading the rows.
        return session().getBarCodeDmCodeInfoDao().queryBuilder()
                .where(BarCodeDmCodeInfoDao.Properties.Barcode.eq(barcode),
                        BarCodeDmCodeInfoDao.Properties.Dmcode.eq(dmCode))
                .count() > 0;
    }

    // ---- DM code list ----

    public DmCodeVersionEntity queryDmCodeInfo(String dmCode) {
        List<DmCodeVersionEntity> list = session().getDmCodeVersionEntityDao().queryBuilder()
                .where(DmCodeVersionEntityDao.Properties.Dmcode.eq(dmCode)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public void insertDmCodToDb(DmCodeVersionEntity dmCodeVersionEntity) {
        // Unlike insertBarCodeInfoToDb there is no lookup first, so replacement depends only on
        // the key already set on the entity.
        session().getDmCodeVersionEntityDao().insertOrReplace(dmCodeVersionEntity);
    }

    public long countDmCodeInfoDao() {
        return session().getDmCodeVersionEntityDao().count();
    }

    // ---- Vouchers ----

    /**
     * Marks the voucher used by the given transaction.
     *
     * @return false when it was already used
     */
    public synchronized boolean tryMarkVoucherUsed(String voucherId, String transactionId) {
        // The check and the insert run under this object's lock, so two callers of this method
        // cannot both mark the same voucher.
        if (isVoucherUsed(voucherId)) {
            return false;
        }
        // usedAt is stored in epoch milliseconds, the unit that deleteUsedVouchersOlderThan
        // compares against.
        session().getUsedVoucherIdDao().insert(new UsedVoucherId(null, voucherId, System.currentTimeMillis(), transactionId));
        return true;
    }

    public boolean isVoucherUsed(String voucherId) {
        return session().getUsedVoucherIdDao().queryBuilder()
                .where(UsedVoucherIdDao.Properties.VoucherId.eq(voucherId)).count() > 0;
    }

    /**
     * @return how many used vouchers were forgotten
     */
    public int deleteUsedVouchersOlderThan(long beforeDate) {
        // beforeDate is in epoch milliseconds. A row whose usedAt equals it is kept, because the
        // comparison is strict.
        List<UsedVoucherId> old = session().getUsedVoucherIdDao().queryBuilder()
                .where(UsedVoucherIdDao.Properties.UsedAt.lt(beforeDate)).list();
        // The rows are loaded first so their number can be returned. When none match, nothing is
        // deleted and 0 is returned.
        session().getUsedVoucherIdDao().deleteInTx(old);
        return old.size();
    }

    public boolean isWriteOffCodeExist(String code) {
        return session().getWriteOffEntityDao().queryBuilder()
                .where(WriteOffEntityDao.Properties.Code.eq(code)).count() > 0;
    }

    public void insertWriteOffCodeToDb(WriteOffEntity writeOffEntity) {
        session().getWriteOffEntityDao().insert(writeOffEntity);
    }

    // ---- Deliveries ----

    public void insertContainersToDb(Containers containers) {
        session().getContainersDao().insertOrReplace(containers);
    }

    public void insertRubbishPostEntityToDb(RubbishPostEntity rubbishPostEntity) {
        session().getRubbishPostEntityDao().insertOrReplace(rubbishPostEntity);
    }

    public void insertCommonUserEntityToDb(CommonUserEntity commonUserEntity) {
        session().getCommonUserEntityDao().insertOrReplace(commonUserEntity);
    }

    public void insertDeliveryRecordToDb(DeliveryRecordEntity deliveryRecordEntity) {
        session().getDeliveryRecordEntityDao().insertOrReplace(deliveryRecordEntity);
    }

    public List<DeliveryRecordEntity> getDeliveryRecordFromDb() {
        return session().getDeliveryRecordEntityDao().loadAll();
    }

    public void deleteDeliveryRecordFromDb(DeliveryRecordEntity deliveryRecordEntity) {
        session().getDeliveryRecordEntityDao().delete(deliveryRecordEntity);
    }

    /**
     * Forgets the delivery records of the order, once the backend has taken it.
     */
    public void queryAndDeleteDeliveryRecordFromDbByOrderId(String orderId) {
        DeliveryRecordEntityDao dao = session().getDeliveryRecordEntityDao();
        // Every record of the order is loaded and then deleted in one transaction; an unknown
        // order id deletes nothing.
        dao.deleteInTx(dao.queryBuilder().where(DeliveryRecordEntityDao.Properties.Order_id.eq(orderId)).list());
    }

    // ---- Running log: one stored row, the last one sent ----

    public UploadRunningLogEntity getUploadRunningLogEntityDaoListUnique() {
        // Takes the highest id, so the newest row wins even if several exist; returns null when
        // the table is empty.
        List<UploadRunningLogEntity> list = session().getUploadRunningLogEntityDao().queryBuilder()
                .orderDesc(UploadRunningLogEntityDao.Properties.Id).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public void insertUploadRunningLogEntityToDb(UploadRunningLogEntity uploadRunningLogEntity) {
        UploadRunningLogEntityDao dao = session().getUploadRunningLogEntityDao();
        // Clearing first keeps at most one row in the table. The clear and the insert are two
        // separate statements.
        dao.deleteAll();
        dao.insertOrReplace(uploadRunningLogEntity);
    }

    // ---- snapshots waiting for upload to OSS ----

    private static MonitorImgEntityDao monitorImgDao() {
        return session().getMonitorImgEntityDao();
    }

    public void insertMonitorImgEntityToDb(MonitorImgEntity monitorImgEntity) {
        monitorImgDao().insertOrReplace(monitorImgEntity);
    }

    public List<MonitorImgEntity> queryMonitorImgEntityFormDb() {
        return monitorImgDao().loadAll();
    }

    /**
     * The upload of the object is done: forget it, and delete the local image when asked.
     */
    public void queryAndDeleteMonitorImgEntityFromDb(String ossObjectKey, boolean deleteFile) {
        List<MonitorImgEntity> list = monitorImgDao().queryBuilder()
                .where(MonitorImgEntityDao.Properties.OssObjectKey.eq(ossObjectKey)).list();
        // Files are deleted before their rows. The result of File.delete is not checked, so the
        // rows are removed either way.
        for (MonitorImgEntity entity : list) {
            if (deleteFile && entity.getImgLocalSavePath() != null) {
                new File(entity.getImgLocalSavePath()).delete();
            }
        }
        monitorImgDao().deleteInTx(list);
    }

    /**
     * The upload failed: keep the row for a retry with the error on it.
     */
    public void queryAndUpdateMonitorImgEntityFromDb(String ossObjectKey, String errorMsg) {
        // Every row with that object key gets the same message and is written back in one
        // transaction. No row is removed, so all of them still appear in
        // queryMonitorImgEntityFormDb.
        List<MonitorImgEntity> list = monitorImgDao().queryBuilder()
                .where(MonitorImgEntityDao.Properties.OssObjectKey.eq(ossObjectKey)).list();
        for (MonitorImgEntity entity : list) {
            entity.setErrorMsg(errorMsg);
        }
        monitorImgDao().updateInTx(list);
    }

    /**
     * Session videos of the POC cameras.
     */
    public static class PocDao {

        /**
         * A static nested class, so it reaches the same session() as the outer operator on every
         * call.
         */
        private static PocEntityDao dao() {
            return session().getPocEntityDao();
        }

        public void insertPocRecordToDb(PocEntity pocEntity) {
            dao().insertOrReplace(pocEntity);
        }

        public PocEntity queryPocFromDb(String orderId) {
            List<PocEntity> list = dao().queryBuilder()
                    .where(PocEntityDao.Properties.Order_id.eq(orderId)).limit(1).list();
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Rows are matched by exact status value; what the values mean is decided by the callers.
         */
        public List<PocEntity> queryPocRecordByStatus(int status) {
            return dao().queryBuilder().where(PocEntityDao.Properties.Status.eq(status)).list();
        }

        public void queryAndUpdatePocRecordToDab(String orderId, int status) {
            // Updates the first record of the order; when there is none, nothing is written.
            PocEntity pocEntity = queryPocFromDb(orderId);
            if (pocEntity != null) {
                pocEntity.setStatus(status);
                dao().update(pocEntity);
            }
        }

        public void deletePocRecordEntity(PocEntity pocEntity) {
            dao().delete(pocEntity);
        }

        public void deletePocRecordEntities(List<PocEntity> pocEntities) {
            // Deletes the whole list in one transaction.
            dao().deleteInTx(pocEntities);
        }
    }
}
