/*
 * Stores UsedVoucherId records in a four-column SQLite table through greenDAO: a voucher id
 * string, the time it was used and a transaction id, keyed by an auto-assigned _id. bindValues
 * writes the fields as parameters 1 to 4, and readEntity reads them back from cursor columns
 * offset to offset+3. updateKeyAfterInsert copies the new row id into the entity. The schema puts
 * no UNIQUE constraint on VOUCHER_ID, so the same voucher id can appear in several rows. Finding
 * an earlier use therefore takes a query, for example one built on Properties.VoucherId.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.UsedVoucherId;

/**
 * DAO for table "USED_VOUCHER_ID".
*/
public class UsedVoucherIdDao extends AbstractDao<UsedVoucherId, Long> {

    public static final String TABLENAME = "USED_VOUCHER_ID";

    /**
     * Properties of entity UsedVoucherId.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 follow the column order in createTable and the cursor offsets used in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VoucherId = new Property(1, String.class, "voucherId", false, "VOUCHER_ID");
        /**
         * USED_AT is an INTEGER column and is read back as a Long. A NULL in it stays null.
         */
        public final static Property UsedAt = new Property(2, Long.class, "usedAt", false, "USED_AT");
        public final static Property TransactionId = new Property(3, String.class, "transactionId", false, "TRANSACTION_ID");
    }


    public UsedVoucherIdDao(DaoConfig config) {
        super(config);
    }
    
    public UsedVoucherIdDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS, a repeated call succeeds when the table already exists. Without it,
        // the CREATE fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USED_VOUCHER_ID\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VOUCHER_ID\" TEXT ," + // 1: voucherId
                "\"USED_AT\" INTEGER ," + // 2: usedAt
                "\"TRANSACTION_ID\" TEXT);"); // 3: transactionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USED_VOUCHER_ID\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UsedVoucherId entity) {
        // Clearing the bindings makes this entity's null fields bind as NULL instead of keeping
        // the values of the entity bound before it.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so an insert takes an id from SQLite, which
        // updateKeyAfterInsert then stores.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }

        Long usedAt = entity.getUsedAt();
        if (usedAt != null) {
            stmt.bindLong(3, usedAt);
        }

        String transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindString(4, transactionId);
        }
    }

    /**
     * Mirrors the overload above for SQLiteStatement. Its parameter indexes must match those
     * there.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UsedVoucherId entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }

        Long usedAt = entity.getUsedAt();
        if (usedAt != null) {
            stmt.bindLong(3, usedAt);
        }

        String transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindString(4, transactionId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL in the key column yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UsedVoucherId readEntity(Cursor cursor, int offset) {
        UsedVoucherId entity = new UsedVoucherId();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UsedVoucherId entity, int offset) {
        // Columns are read at offset+0 through offset+3. With offset 2, for instance, VOUCHER_ID
        // comes from column 3 and TRANSACTION_ID from column 5.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVoucherId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsedAt(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTransactionId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(UsedVoucherId entity, long rowId) {
        // Sets the id SQLite reported for the new row and returns that same value as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UsedVoucherId entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UsedVoucherId entity) {
        // The entity must be non-null. The result is true once an id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
