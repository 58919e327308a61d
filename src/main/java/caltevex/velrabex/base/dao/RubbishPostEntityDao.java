/*
 * Persists RubbishPostEntity records through greenDAO's AbstractDao, covering codes, type,
 * barcode, count, price, units, a local path, a weighing flag, an open-door id and a start time.
 * Text fields are nullable and bound only when set. The int count, double price, boolean flag and
 * two longs are primitives kept in NOT NULL columns and are always bound. The boolean has no
 * SQLite type of its own, so it is written as 1 or 0 and read back by comparing to zero. Fourteen
 * columns share one numbering across property ordinals, CREATE order, bind positions minus one and
 * cursor offsets. Inserting, reordering or removing a field means changing all of these together.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.RubbishPostEntity;

/**
 * DAO for table "RUBBISH_POST_ENTITY".
*/
public class RubbishPostEntityDao extends AbstractDao<RubbishPostEntity, Long> {

    public static final String TABLENAME = "RUBBISH_POST_ENTITY";

    /**
     * Properties of entity RubbishPostEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BoxCode = new Property(1, String.class, "boxCode", false, "BOX_CODE");
        public final static Property LockNO = new Property(2, String.class, "lockNO", false, "LOCK_NO");
        public final static Property TypeCode = new Property(3, String.class, "typeCode", false, "TYPE_CODE");
        public final static Property TypeName = new Property(4, String.class, "typeName", false, "TYPE_NAME");
        public final static Property Barcode = new Property(5, String.class, "barcode", false, "BARCODE");
        /**
         * Count is a primitive int in a NOT NULL INTEGER column, so a row always has a number
         * here, 0 included.
         */
        public final static Property Count = new Property(6, int.class, "count", false, "COUNT");
        /**
         * A double mapped to a REAL column, so fractional values are stored as floating point and
         * not as text.
         */
        public final static Property Price = new Property(7, double.class, "price", false, "PRICE");
        public final static Property Unit = new Property(8, String.class, "unit", false, "UNIT");
        public final static Property Units = new Property(9, String.class, "units", false, "UNITS");
        public final static Property LocalPath = new Property(10, String.class, "localPath", false, "LOCAL_PATH");
        /**
         * boolean.class maps to an INTEGER NOT NULL column holding 1 or 0, because SQLite has no
         * boolean type.
         */
        public final static Property NeedWeighting = new Property(11, boolean.class, "needWeighting", false, "NEED_WEIGHTING");
        /**
         * Both of these longs are primitives kept in NOT NULL INTEGER columns and are bound on
         * every write.
         */
        public final static Property OpenDoorId = new Property(12, long.class, "openDoorId", false, "OPEN_DOOR_ID");
        public final static Property StartDeliveryTime = new Property(13, long.class, "startDeliveryTime", false, "START_DELIVERY_TIME");
    }


    public RubbishPostEntityDao(DaoConfig config) {
        super(config);
    }
    
    public RubbishPostEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS only when asked, so a caller can run creation safely against an
        // existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RUBBISH_POST_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BOX_CODE\" TEXT ," + // 1: boxCode
                "\"LOCK_NO\" TEXT ," + // 2: lockNO
                "\"TYPE_CODE\" TEXT ," + // 3: typeCode
                "\"TYPE_NAME\" TEXT ," + // 4: typeName
                "\"BARCODE\" TEXT ," + // 5: barcode
                "\"COUNT\" INTEGER NOT NULL ," + // 6: count
                "\"PRICE\" REAL NOT NULL ," + // 7: price
                "\"UNIT\" TEXT ," + // 8: unit
                "\"UNITS\" TEXT ," + // 9: units
                "\"LOCAL_PATH\" TEXT ," + // 10: localPath
                "\"NEED_WEIGHTING\" INTEGER NOT NULL ," + // 11: needWeighting
                "\"OPEN_DOOR_ID\" INTEGER NOT NULL ," + // 12: openDoorId
                "\"START_DELIVERY_TIME\" INTEGER NOT NULL);"); // 13: startDeliveryTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS, when requested, keeps the drop from failing on a database that lacks the
        // table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RUBBISH_POST_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RubbishPostEntity entity) {
        // Bindings are cleared so that every nullable string skipped below ends up NULL and does
        // not keep an earlier entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Leaving the key unbound on a null id makes the insert store NULL, so SQLite assigns
            // the next autoincrement id.
            stmt.bindLong(1, id);
        }

        String boxCode = entity.getBoxCode();
        if (boxCode != null) {
            stmt.bindString(2, boxCode);
        }

        String lockNO = entity.getLockNO();
        if (lockNO != null) {
            stmt.bindString(3, lockNO);
        }

        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(4, typeCode);
        }

        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(5, typeName);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(6, barcode);
        }
        // The int count is widened to long for bindLong; it is bound without a check because a
        // primitive cannot be null.
        stmt.bindLong(7, entity.getCount());
        // bindDouble keeps the price as a REAL, so a price of 2.5 is stored and read back as 2.5.
        stmt.bindDouble(8, entity.getPrice());

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(9, unit);
        }

        String units = entity.getUnits();
        if (units != null) {
            stmt.bindString(10, units);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(11, localPath);
        }
        // The flag is turned into a number: true binds 1L and false binds 0L, matching the INTEGER
        // NOT NULL column.
        stmt.bindLong(12, entity.getNeedWeighting() ? 1L: 0L);
        stmt.bindLong(13, entity.getOpenDoorId());
        // Position 14 is the last column, ordinal 13, START_DELIVERY_TIME.
        stmt.bindLong(14, entity.getStartDeliveryTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RubbishPostEntity entity) {
        // Repeats the binding for a raw SQLiteStatement with the same fourteen positions; both
        // overloads must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String boxCode = entity.getBoxCode();
        if (boxCode != null) {
            stmt.bindString(2, boxCode);
        }

        String lockNO = entity.getLockNO();
        if (lockNO != null) {
            stmt.bindString(3, lockNO);
        }

        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(4, typeCode);
        }

        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(5, typeName);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(6, barcode);
        }
        stmt.bindLong(7, entity.getCount());
        stmt.bindDouble(8, entity.getPrice());

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(9, unit);
        }

        String units = entity.getUnits();
        if (units != null) {
            stmt.bindString(10, units);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(11, localPath);
        }
        stmt.bindLong(12, entity.getNeedWeighting() ? 1L: 0L);
        stmt.bindLong(13, entity.getOpenDoorId());
        stmt.bindLong(14, entity.getStartDeliveryTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the key at the entity's first offset, or null if the id column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RubbishPostEntity readEntity(Cursor cursor, int offset) {
        RubbishPostEntity entity = new RubbishPostEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RubbishPostEntity entity, int offset) {
        // Each read adds the property ordinal to offset. With offset 0, boxCode comes from column
        // 1 and startDeliveryTime from column 13.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBoxCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLockNO(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTypeCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTypeName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBarcode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // The NOT NULL numeric columns are read directly, without the isNull guard the nullable
        // text columns get.
        entity.setCount(cursor.getInt(offset + 6));
        entity.setPrice(cursor.getDouble(offset + 7));
        entity.setUnit(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUnits(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLocalPath(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Any non-zero stored value reads back as true, so 1 gives true and 0 gives false,
        // matching the 1L/0L written by bindValues.
        entity.setNeedWeighting(cursor.getShort(offset + 11) != 0);
        entity.setOpenDoorId(cursor.getLong(offset + 12));
        entity.setStartDeliveryTime(cursor.getLong(offset + 13));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(RubbishPostEntity entity, long rowId) {
        // Stores the id SQLite assigned, so the entity now reports a key through getKey and
        // hasKey.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RubbishPostEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RubbishPostEntity entity) {
        // There is no null check on entity here, unlike getKey, so a null argument throws
        // NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
