/*
 * Persists MonitorImgEntity records in one SQLite table through greenDAO's AbstractDao. Each
 * record holds several text fields, a boxed integer and an error message. The static methods
 * create and drop the table. Binding, cursor reading and key handling are the hooks the base class
 * calls around its insert, update and query work. Every column, the key included, is nullable, so
 * each field is bound only when present and read back as null when its column is NULL. One
 * numbering ties together the property ordinal, CREATE column order, bind index minus one and
 * cursor offset.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.MonitorImgEntity;

/**
 * DAO for table "MONITOR_IMG_ENTITY".
*/
public class MonitorImgEntityDao extends AbstractDao<MonitorImgEntity, Long> {

    public static final String TABLENAME = "MONITOR_IMG_ENTITY";

    /**
     * Properties of entity MonitorImgEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * These Property constants let query conditions name columns without literal strings. Each
         * ordinal must equal the offset that readEntity uses for the same column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OrderId = new Property(1, String.class, "orderId", false, "ORDER_ID");
        public final static Property MonitorAddress = new Property(2, String.class, "monitorAddress", false, "MONITOR_ADDRESS");
        public final static Property ImgLocalSavePath = new Property(3, String.class, "imgLocalSavePath", false, "IMG_LOCAL_SAVE_PATH");
        public final static Property OssObjectKey = new Property(4, String.class, "ossObjectKey", false, "OSS_OBJECT_KEY");
        /**
         * A boxed Integer backed by an INTEGER column without NOT NULL, so null is a stored state
         * of its own and not the same as 0.
         */
        public final static Property ToService = new Property(5, Integer.class, "toService", false, "TO_SERVICE");
        public final static Property ErrorMsg = new Property(6, String.class, "errorMsg", false, "ERROR_MSG");
    }


    public MonitorImgEntityDao(DaoConfig config) {
        super(config);
    }
    
    public MonitorImgEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Chooses between plain CREATE TABLE and CREATE TABLE IF NOT EXISTS, the latter being
        // harmless when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MONITOR_IMG_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" TEXT ," + // 1: orderId
                "\"MONITOR_ADDRESS\" TEXT ," + // 2: monitorAddress
                "\"IMG_LOCAL_SAVE_PATH\" TEXT ," + // 3: imgLocalSavePath
                "\"OSS_OBJECT_KEY\" TEXT ," + // 4: ossObjectKey
                "\"TO_SERVICE\" INTEGER ," + // 5: toService
                "\"ERROR_MSG\" TEXT);"); // 6: errorMsg
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does nothing instead of raising
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MONITOR_IMG_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MonitorImgEntity entity) {
        // Clears old values first, so that any field skipped below as null is bound as NULL and
        // not left holding the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unbound key becomes NULL on insert, which lets SQLite's autoincrement pick the
            // row id.
            stmt.bindLong(1, id);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String monitorAddress = entity.getMonitorAddress();
        if (monitorAddress != null) {
            stmt.bindString(3, monitorAddress);
        }

        String imgLocalSavePath = entity.getImgLocalSavePath();
        if (imgLocalSavePath != null) {
            stmt.bindString(4, imgLocalSavePath);
        }

        String ossObjectKey = entity.getOssObjectKey();
        if (ossObjectKey != null) {
            stmt.bindString(5, ossObjectKey);
        }

        Integer toService = entity.getToService();
        if (toService != null) {
            // The Integer is unboxed and widened because bindLong takes a long, so a toService of
            // 1 is stored as 1L in the INTEGER column.
            stmt.bindLong(6, toService);
        }

        String errorMsg = entity.getErrorMsg();
        if (errorMsg != null) {
            stmt.bindString(7, errorMsg);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MonitorImgEntity entity) {
        // Mirrors the DatabaseStatement overload for Android's own SQLiteStatement. Positions 1 to
        // 7 must match the other overload and the CREATE order.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String monitorAddress = entity.getMonitorAddress();
        if (monitorAddress != null) {
            stmt.bindString(3, monitorAddress);
        }

        String imgLocalSavePath = entity.getImgLocalSavePath();
        if (imgLocalSavePath != null) {
            stmt.bindString(4, imgLocalSavePath);
        }

        String ossObjectKey = entity.getOssObjectKey();
        if (ossObjectKey != null) {
            stmt.bindString(5, ossObjectKey);
        }

        Integer toService = entity.getToService();
        if (toService != null) {
            stmt.bindLong(6, toService);
        }

        String errorMsg = entity.getErrorMsg();
        if (errorMsg != null) {
            stmt.bindString(7, errorMsg);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the entity's first offset and returns null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MonitorImgEntity readEntity(Cursor cursor, int offset) {
        MonitorImgEntity entity = new MonitorImgEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MonitorImgEntity entity, int offset) {
        // Offsets 0 to 6 follow the property ordinals. Every read is guarded by isNull, so a NULL
        // column leaves the matching field null rather than 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrderId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMonitorAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImgLocalSavePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOssObjectKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // getInt is autoboxed into the Integer field. The isNull guard keeps a stored NULL from
        // turning into 0.
        entity.setToService(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setErrorMsg(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MonitorImgEntity entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so getKey and hasKey reflect the
        // inserted row afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MonitorImgEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MonitorImgEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
