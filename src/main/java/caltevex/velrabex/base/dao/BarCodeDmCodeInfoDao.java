/*
 * greenDAO mapping between BarCodeDmCodeInfo objects and the BAR_CODE_DM_CODE_INFO table, with id,
 * barcode and dmcode as columns 0 to 2. bindValues writes an entity into a statement using 1-based
 * parameters, and readEntity reads a cursor row through columns offset + 0 to offset + 2.
 * updateKeyAfterInsert copies the new row id back into the entity. The column order in Properties,
 * createTable, bindValues and readEntity must stay the same.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.BarCodeDmCodeInfo;

/**
 * DAO for table "BAR_CODE_DM_CODE_INFO".
*/
public class BarCodeDmCodeInfoDao extends AbstractDao<BarCodeDmCodeInfo, Long> {

    public static final String TABLENAME = "BAR_CODE_DM_CODE_INFO";

    /**
     * Properties of entity BarCodeDmCodeInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Barcode = new Property(1, String.class, "barcode", false, "BARCODE");
        public final static Property Dmcode = new Property(2, String.class, "dmcode", false, "DMCODE");
    }


    public BarCodeDmCodeInfoDao(DaoConfig config) {
        super(config);
    }
    
    public BarCodeDmCodeInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite does not reuse the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"BAR_CODE_DM_CODE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BARCODE\" TEXT ," + // 1: barcode
                "\"DMCODE\" TEXT);"); // 2: dmcode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BAR_CODE_DM_CODE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BarCodeDmCodeInfo entity) {
        // Cleared first so a null field binds as NULL instead of keeping a value from an earlier
        // entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Parameters are 1-based, i.e. column ordinal + 1. A null id binds NULL, so SQLite
            // assigns a new one.
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String dmcode = entity.getDmcode();
        if (dmcode != null) {
            stmt.bindString(3, dmcode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BarCodeDmCodeInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String dmcode = entity.getDmcode();
        if (dmcode != null) {
            stmt.bindString(3, dmcode);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, which start at offset in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BarCodeDmCodeInfo readEntity(Cursor cursor, int offset) {
        BarCodeDmCodeInfo entity = new BarCodeDmCodeInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BarCodeDmCodeInfo entity, int offset) {
        // A NULL column gives a null field rather than 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBarcode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDmcode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BarCodeDmCodeInfo entity, long rowId) {
        // Called after an insert, so the entity now carries its row id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BarCodeDmCodeInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BarCodeDmCodeInfo entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Stored rows may be updated, not only inserted.
        return true;
    }
    
}
