/*
 * Keeps ThrTransactionArchiveEntity records in one SQLite table through greenDAO's AbstractDao.
 * Each record holds voucher id, payload, date strings, a millisecond value, two container counts,
 * write-off fields and a printed flag. Only time_mills is a primitive with a NOT NULL column.
 * Every other field, including the boxed counts and the Boolean flag, may be null and is stored as
 * NULL when it is. The Boolean is written as 1 or 0 when present and read back with a null check
 * first, so null, true and false all survive a round trip. The base class calls bindValues,
 * readEntity, readKey and updateKeyAfterInsert around its own statement and cursor handling.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;

/**
 * DAO for table "THR_TRANSACTION_ARCHIVE_ENTITY".
*/
public class ThrTransactionArchiveEntityDao extends AbstractDao<ThrTransactionArchiveEntity, Long> {

    public static final String TABLENAME = "THR_TRANSACTION_ARCHIVE_ENTITY";

    /**
     * Properties of entity ThrTransactionArchiveEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and column "_id" form the primary key that readKey, getKey and
         * updateKeyAfterInsert work with.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VoucherId = new Property(1, String.class, "voucherId", false, "VOUCHER_ID");
        public final static Property Payload = new Property(2, String.class, "payload", false, "PAYLOAD");
        public final static Property Date_time = new Property(3, String.class, "date_time", false, "DATE_TIME");
        public final static Property Date = new Property(4, String.class, "date", false, "DATE");
        /**
         * A primitive long, so TIME_MILLS is NOT NULL and is the only column bound without a null
         * check.
         */
        public final static Property Time_mills = new Property(5, long.class, "time_mills", false, "TIME_MILLS");
        /**
         * Both counts are boxed Integers in nullable INTEGER columns, so a missing count stays
         * null and is kept apart from 0.
         */
        public final static Property NumberOfAcceptedContainers = new Property(6, Integer.class, "numberOfAcceptedContainers", false, "NUMBER_OF_ACCEPTED_CONTAINERS");
        public final static Property NumberOfRejectedContainers = new Property(7, Integer.class, "numberOfRejectedContainers", false, "NUMBER_OF_REJECTED_CONTAINERS");
        public final static Property WriteOffCode = new Property(8, String.class, "writeOffCode", false, "WRITE_OFF_CODE");
        public final static Property WriteOffMark = new Property(9, String.class, "writeOffMark", false, "WRITE_OFF_MARK");
        /**
         * A boxed Boolean in a nullable INTEGER column can hold three states: null, true as 1, and
         * false as 0.
         */
        public final static Property VoucherPrinted = new Property(10, Boolean.class, "voucherPrinted", false, "VOUCHER_PRINTED");
    }


    public ThrTransactionArchiveEntityDao(DaoConfig config) {
        super(config);
    }
    
    public ThrTransactionArchiveEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true yields CREATE TABLE IF NOT EXISTS, so existing data is left untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"THR_TRANSACTION_ARCHIVE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VOUCHER_ID\" TEXT ," + // 1: voucherId
                "\"PAYLOAD\" TEXT ," + // 2: payload
                "\"DATE_TIME\" TEXT ," + // 3: date_time
                "\"DATE\" TEXT ," + // 4: date
                "\"TIME_MILLS\" INTEGER NOT NULL ," + // 5: time_mills
                "\"NUMBER_OF_ACCEPTED_CONTAINERS\" INTEGER ," + // 6: numberOfAcceptedContainers
                "\"NUMBER_OF_REJECTED_CONTAINERS\" INTEGER ," + // 7: numberOfRejectedContainers
                "\"WRITE_OFF_CODE\" TEXT ," + // 8: writeOffCode
                "\"WRITE_OFF_MARK\" TEXT ," + // 9: writeOffMark
                "\"VOUCHER_PRINTED\" INTEGER);"); // 10: voucherPrinted
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Passing true adds IF EXISTS, avoiding an error when the table was never created.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"THR_TRANSACTION_ARCHIVE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ThrTransactionArchiveEntity entity) {
        // Cleared first so that each null field below leaves its parameter NULL and does not keep
        // the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so the insert gets NULL and SQLite assigns the
            // autoincrement key.
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }

        String payload = entity.getPayload();
        if (payload != null) {
            stmt.bindString(3, payload);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(4, date_time);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(5, date);
        }
        // time_mills is a primitive and is always bound, which satisfies the NOT NULL column.
        stmt.bindLong(6, entity.getTime_mills());

        Integer numberOfAcceptedContainers = entity.getNumberOfAcceptedContainers();
        if (numberOfAcceptedContainers != null) {
            // Counts are unboxed and widened for bindLong. A null count skips the bind and stays
            // NULL, which is not the same as 0.
            stmt.bindLong(7, numberOfAcceptedContainers);
        }

        Integer numberOfRejectedContainers = entity.getNumberOfRejectedContainers();
        if (numberOfRejectedContainers != null) {
            stmt.bindLong(8, numberOfRejectedContainers);
        }

        String writeOffCode = entity.getWriteOffCode();
        if (writeOffCode != null) {
            stmt.bindString(9, writeOffCode);
        }

        String writeOffMark = entity.getWriteOffMark();
        if (writeOffMark != null) {
            stmt.bindString(10, writeOffMark);
        }

        Boolean voucherPrinted = entity.getVoucherPrinted();
        if (voucherPrinted != null) {
            // true binds 1L and false binds 0L. A null flag skips this bind, so the column stays
            // NULL and readEntity restores null.
            stmt.bindLong(11, voucherPrinted ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ThrTransactionArchiveEntity entity) {
        // Same eleven positions as the DatabaseStatement overload, here for a raw SQLiteStatement;
        // keep both in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }

        String payload = entity.getPayload();
        if (payload != null) {
            stmt.bindString(3, payload);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(4, date_time);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(5, date);
        }
        stmt.bindLong(6, entity.getTime_mills());

        Integer numberOfAcceptedContainers = entity.getNumberOfAcceptedContainers();
        if (numberOfAcceptedContainers != null) {
            stmt.bindLong(7, numberOfAcceptedContainers);
        }

        Integer numberOfRejectedContainers = entity.getNumberOfRejectedContainers();
        if (numberOfRejectedContainers != null) {
            stmt.bindLong(8, numberOfRejectedContainers);
        }

        String writeOffCode = entity.getWriteOffCode();
        if (writeOffCode != null) {
            stmt.bindString(9, writeOffCode);
        }

        String writeOffMark = entity.getWriteOffMark();
        if (writeOffMark != null) {
            stmt.bindString(10, writeOffMark);
        }

        Boolean voucherPrinted = entity.getVoucherPrinted();
        if (voucherPrinted != null) {
            stmt.bindLong(11, voucherPrinted ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id at the entity's first offset and returns null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ThrTransactionArchiveEntity readEntity(Cursor cursor, int offset) {
        ThrTransactionArchiveEntity entity = new ThrTransactionArchiveEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ThrTransactionArchiveEntity entity, int offset) {
        // Every offset equals the property ordinal, so with offset 0 voucherId is column 1 and
        // voucherPrinted is column 10.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVoucherId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPayload(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate_time(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // No isNull check is needed, because TIME_MILLS is declared NOT NULL.
        entity.setTime_mills(cursor.getLong(offset + 5));
        // The isNull guard keeps a NULL count null instead of reading it as 0.
        entity.setNumberOfAcceptedContainers(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setNumberOfRejectedContainers(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setWriteOffCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWriteOffMark(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Checks NULL before comparing, so a NULL column gives null, a stored 0 gives false and
        // any non-zero value gives true.
        entity.setVoucherPrinted(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ThrTransactionArchiveEntity entity, long rowId) {
        // Writes the row id chosen by SQLite into the entity, so hasKey reports true from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ThrTransactionArchiveEntity entity) {
        // A null entity yields a null key here instead of throwing, unlike hasKey.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ThrTransactionArchiveEntity entity) {
        // Dereferences entity directly, so a null argument throws NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
