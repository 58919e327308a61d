/*
 * Maps UploadRunningLogEntity objects to rows of a seven-column SQLite table through greenDAO's
 * AbstractDao. Writes go through bindValues, which fills statement parameters 1 to 7 in column
 * order. Reads go through readEntity, which takes cursor columns starting at a given offset in
 * that same order. After an insert, updateKeyAfterInsert puts the new row id back into the entity.
 * createTable and dropTable are static, so the schema can be set up before any DAO instance
 * exists. No column is looked up by name, so the column order in createTable, the Property
 * ordinals, the bind indexes and the cursor offsets must all agree.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.UploadRunningLogEntity;

/**
 * DAO for table "UPLOAD_RUNNING_LOG_ENTITY".
*/
public class UploadRunningLogEntityDao extends AbstractDao<UploadRunningLogEntity, Long> {

    /**
     * The DDL below repeats this name as a literal instead of using the constant, so a rename has
     * to change both.
     */
    public static final String TABLENAME = "UPLOAD_RUNNING_LOG_ENTITY";

    /**
     * Properties of entity UploadRunningLogEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds, in order, an ordinal, the Java type, the field name, a primary-key
         * flag and the column name. The ordinal is the column's position in createTable and in
         * readEntity. Only Id is the key, and it maps to the column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OrderId = new Property(1, Long.class, "orderId", false, "ORDER_ID");
        public final static Property PreOrderId = new Property(2, Long.class, "preOrderId", false, "PRE_ORDER_ID");
        public final static Property Status = new Property(3, String.class, "status", false, "STATUS");
        public final static Property Reason = new Property(4, String.class, "reason", false, "REASON");
        public final static Property Remark = new Property(5, String.class, "remark", false, "REMARK");
        /**
         * Timestamp is stored as INTEGER and read back with getLong. The table itself does not fix
         * a unit for it.
         */
        public final static Property Timestamp = new Property(6, Long.class, "timestamp", false, "TIMESTAMP");
    }


    /**
     * This constructor passes only the config to the base class; no session is given.
     */
    public UploadRunningLogEntityDao(DaoConfig config) {
        super(config);
    }
    
    public UploadRunningLogEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, an existing table is left as it is. When it is false, no
        // clause is added and the statement fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns an id whenever none is
        // bound and does not reuse the ids of deleted rows. Every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_RUNNING_LOG_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" INTEGER ," + // 1: orderId
                "\"PRE_ORDER_ID\" INTEGER ," + // 2: preOrderId
                "\"STATUS\" TEXT ," + // 3: status
                "\"REASON\" TEXT ," + // 4: reason
                "\"REMARK\" TEXT ," + // 5: remark
                "\"TIMESTAMP\" INTEGER);"); // 6: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist raises an error from
        // execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_RUNNING_LOG_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UploadRunningLogEntity entity) {
        // The statement is reused, so clearing comes first. A field that is null for this entity
        // is then left unbound and written as NULL, instead of keeping the value bound for the
        // previous entity.
        stmt.clearBindings();

        // A null id is left unbound, so an insert gets its key from SQLite. A set id is written as
        // given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindLong(2, orderId);
        }

        Long preOrderId = entity.getPreOrderId();
        if (preOrderId != null) {
            stmt.bindLong(3, preOrderId);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }

        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(5, reason);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(6, remark);
        }

        // Values are bound by position, so parameter 7 must remain TIMESTAMP, the last column.
        // Adding a column means changing createTable, Properties, both bindValues overloads and
        // readEntity together.
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(7, timestamp);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, but for the plain Android
     * SQLiteStatement. The two overloads must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UploadRunningLogEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindLong(2, orderId);
        }

        Long preOrderId = entity.getPreOrderId();
        if (preOrderId != null) {
            stmt.bindLong(3, preOrderId);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }

        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(5, reason);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(6, remark);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(7, timestamp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column at this offset. isNull is checked first because
        // getLong cannot report a NULL, so a NULL key becomes null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UploadRunningLogEntity readEntity(Cursor cursor, int offset) {
        // Fills a new, empty entity through the three-argument overload, so both read paths map
        // columns identically.
        UploadRunningLogEntity entity = new UploadRunningLogEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UploadRunningLogEntity entity, int offset) {
        // offset is where this entity's columns begin in the cursor row. For example, offset 0
        // reads _id from column 0 and TIMESTAMP from column 6. A NULL column becomes a null field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrderId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPreOrderId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setReason(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRemark(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTimestamp(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(UploadRunningLogEntity entity, long rowId) {
        // Copies the row id SQLite reported for the insert into the entity. With AUTOINCREMENT
        // this is one above the largest id ever used, so if 41 was the highest, the new row gets
        // 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UploadRunningLogEntity entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UploadRunningLogEntity entity) {
        // Unlike getKey, this method reads from entity without a null check, so the caller must
        // pass a non-null entity. A null id means no key is set yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
