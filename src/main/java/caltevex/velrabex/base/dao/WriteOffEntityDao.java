/*
 * Persists WriteOffEntity rows, each a code plus a date and a time kept as text, through greenDAO
 * in a four-column SQLite table with an auto-assigned _id. Inserts and updates bind the fields in
 * column order through bindValues. Loads map cursor columns back through readEntity, and
 * updateKeyAfterInsert hands the generated id back to the entity. DATE and TIME are TEXT, so the
 * table neither checks their format nor sorts them as times; any ordering in a query follows
 * string order.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.WriteOffEntity;

/**
 * DAO for table "WRITE_OFF_ENTITY".
*/
public class WriteOffEntityDao extends AbstractDao<WriteOffEntity, Long> {

    public static final String TABLENAME = "WRITE_OFF_ENTITY";

    /**
     * Properties of entity WriteOffEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        /**
         * Date and Time are separate String columns, so a query for one moment has to compare
         * both. String comparison follows time order only if every value uses the same fixed-width
         * format.
         */
        public final static Property Date = new Property(2, String.class, "date", false, "DATE");
        public final static Property Time = new Property(3, String.class, "time", false, "TIME");
    }


    public WriteOffEntityDao(DaoConfig config) {
        super(config);
    }
    
    public WriteOffEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is false, no clause is added, and the plain CREATE TABLE fails if the
        // table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WRITE_OFF_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CODE\" TEXT ," + // 1: code
                "\"DATE\" TEXT ," + // 2: date
                "\"TIME\" TEXT);"); // 3: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WRITE_OFF_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WriteOffEntity entity) {
        // Clearing the old bindings lets a null code, date or time of this entity go in as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String code = entity.getCode();
        if (code != null) {
            // CODE is bound as text at index 2 without trimming or any format check, so it is
            // stored exactly as the entity holds it.
            stmt.bindString(2, code);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(4, time);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WriteOffEntity entity) {
        // Uses the same bindings as the DatabaseStatement overload, here for SQLiteStatement. Both
        // must stay in step with createTable.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(4, time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is taken from offset+0; a NULL there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public WriteOffEntity readEntity(Cursor cursor, int offset) {
        WriteOffEntity entity = new WriteOffEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WriteOffEntity entity, int offset) {
        // With offset 0, column 1 goes to code, column 2 to date and column 3 to time. A NULL
        // column leaves its field null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(WriteOffEntity entity, long rowId) {
        // Stores the row id of the insert as the entity's id and returns it.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WriteOffEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WriteOffEntity entity) {
        // Requires a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
