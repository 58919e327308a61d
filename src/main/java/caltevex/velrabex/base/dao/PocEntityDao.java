/*
 * Stores PocEntity rows in a single SQLite table by way of greenDAO's AbstractDao. Nullable fields
 * sit next to required numeric ones. The primitive start time, end time and status map to NOT NULL
 * columns; they are bound on every write and read without a null check. The id, order id and
 * video-path text are nullable, skipped when null on write and restored as null on read. The base
 * class drives the calls: bindValues before statements execute, readEntity per cursor row, and
 * updateKeyAfterInsert after an insert.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.PocEntity;

/**
 * DAO for table "POC_ENTITY".
*/
public class PocEntityDao extends AbstractDao<PocEntity, Long> {

    public static final String TABLENAME = "POC_ENTITY";

    /**
     * Properties of entity PocEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Order_id = new Property(1, String.class, "order_id", false, "ORDER_ID");
        /**
         * Declared with primitive long.class, which is why the schema marks START_TIME NOT NULL
         * and the entity cannot carry null here.
         */
        public final static Property Start_time = new Property(2, long.class, "start_time", false, "START_TIME");
        public final static Property End_time = new Property(3, long.class, "end_time", false, "END_TIME");
        public final static Property LocalVideoPaths = new Property(4, String.class, "localVideoPaths", false, "LOCAL_VIDEO_PATHS");
        /**
         * Status is a primitive int kept in a NOT NULL INTEGER column, so every row has one.
         */
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
    }


    public PocEntityDao(DaoConfig config) {
        super(config);
    }
    
    public PocEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The flag only adds IF NOT EXISTS, which makes repeated schema creation harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"POC_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" TEXT ," + // 1: order_id
                "\"START_TIME\" INTEGER NOT NULL ," + // 2: start_time
                "\"END_TIME\" INTEGER NOT NULL ," + // 3: end_time
                "\"LOCAL_VIDEO_PATHS\" TEXT ," + // 4: localVideoPaths
                "\"STATUS\" INTEGER NOT NULL);"); // 5: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POC_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PocEntity entity) {
        // Cleared so that a null order id or video-path string binds as NULL instead of reusing a
        // value from a previously bound entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the insert gets NULL and SQLite picks the autoincrement
            // key.
            stmt.bindLong(1, id);
        }

        String order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindString(2, order_id);
        }
        // Primitive longs cannot be null, so both times are bound without a check, which satisfies
        // the NOT NULL columns.
        stmt.bindLong(3, entity.getStart_time());
        stmt.bindLong(4, entity.getEnd_time());

        String localVideoPaths = entity.getLocalVideoPaths();
        if (localVideoPaths != null) {
            stmt.bindString(5, localVideoPaths);
        }
        // The int status is widened to long for bindLong; a status of 2 is stored as 2L.
        stmt.bindLong(6, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PocEntity entity) {
        // Same positions as the overload above (1 id through 6 status), applied to a raw
        // SQLiteStatement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindString(2, order_id);
        }
        stmt.bindLong(3, entity.getStart_time());
        stmt.bindLong(4, entity.getEnd_time());

        String localVideoPaths = entity.getLocalVideoPaths();
        if (localVideoPaths != null) {
            stmt.bindString(5, localVideoPaths);
        }
        stmt.bindLong(6, entity.getStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PocEntity readEntity(Cursor cursor, int offset) {
        PocEntity entity = new PocEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PocEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // No isNull guard is needed here because START_TIME and END_TIME are declared NOT NULL.
        entity.setStart_time(cursor.getLong(offset + 2));
        entity.setEnd_time(cursor.getLong(offset + 3));
        entity.setLocalVideoPaths(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Status is read with getInt at offset + 5, matching ordinal 5 and bind position 6.
        entity.setStatus(cursor.getInt(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(PocEntity entity, long rowId) {
        // Writes the assigned row id back, so hasKey is true for this entity from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PocEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PocEntity entity) {
        // Unlike getKey there is no null check on entity, so passing null throws.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
