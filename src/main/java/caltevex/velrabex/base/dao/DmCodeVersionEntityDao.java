/*
 * Maps DmCodeVersionEntity objects to rows of one SQLite table through greenDAO's AbstractDao. The
 * table has an autoincrement key and two nullable text columns. The static createTable and
 * dropTable manage the schema. The base class calls bindValues to fill insert and update
 * statements, and readEntity and readKey to turn cursor rows back into objects. It calls
 * updateKeyAfterInsert to copy the new row id into the entity. Property ordinals, CREATE column
 * order, bind positions minus one and cursor offsets share one numbering, so a column change has
 * to be made in every one of them.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.DmCodeVersionEntity;

/**
 * DAO for table "DM_CODE_VERSION_ENTITY".
*/
public class DmCodeVersionEntityDao extends AbstractDao<DmCodeVersionEntity, Long> {

    public static final String TABLENAME = "DM_CODE_VERSION_ENTITY";

    /**
     * Properties of entity DmCodeVersionEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the cursor offset readKey uses and one less than bind position 1. The true
         * flag marks this property as the primary key held in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Dmcode = new Property(1, String.class, "dmcode", false, "DMCODE");
        public final static Property Barcode = new Property(2, String.class, "barcode", false, "BARCODE");
    }


    public DmCodeVersionEntityDao(DaoConfig config) {
        super(config);
    }
    
    public DmCodeVersionEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DM_CODE_VERSION_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DMCODE\" TEXT ," + // 1: dmcode
                "\"BARCODE\" TEXT);"); // 2: barcode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DM_CODE_VERSION_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DmCodeVersionEntity entity) {
        // A statement can be bound more than once, so bindings are cleared first. Otherwise a
        // field that is null now would keep the value bound for an earlier entity instead of
        // becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // When id is null nothing is bound, the key column gets NULL on insert, and SQLite
            // assigns the next autoincrement value.
            stmt.bindLong(1, id);
        }

        String dmcode = entity.getDmcode();
        if (dmcode != null) {
            stmt.bindString(2, dmcode);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(3, barcode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DmCodeVersionEntity entity) {
        // Binds exactly as the DatabaseStatement overload does, but on a raw Android
        // SQLiteStatement, so both overloads must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String dmcode = entity.getDmcode();
        if (dmcode != null) {
            stmt.bindString(2, dmcode);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(3, barcode);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DmCodeVersionEntity readEntity(Cursor cursor, int offset) {
        DmCodeVersionEntity entity = new DmCodeVersionEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DmCodeVersionEntity entity, int offset) {
        // Columns are read relative to offset, so with offset 4 the id comes from column 4, dmcode
        // from 5 and barcode from 6.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDmcode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBarcode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DmCodeVersionEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DmCodeVersionEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DmCodeVersionEntity entity) {
        // Unlike getKey this dereferences entity without a check, so a null argument throws
        // NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
