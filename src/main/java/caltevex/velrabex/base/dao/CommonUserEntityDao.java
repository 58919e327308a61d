/*
 * Maps CommonUserEntity objects to rows of the COMMON_USER_ENTITY table and back for greenDAO.
 * createTable and dropTable issue the DDL, the bindValues overloads copy entity fields into insert
 * or update statements, and the readEntity methods fill entities from cursor columns. Column
 * position is the shared contract: a Properties ordinal n is SQL column n, bind index n+1 and
 * cursor column offset+n. A change to one of these mappings must be made in every place. _id is a
 * nullable Long key that SQLite assigns on insert.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.CommonUserEntity;

/**
 * DAO for table "COMMON_USER_ENTITY".
*/
public class CommonUserEntityDao extends AbstractDao<CommonUserEntity, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable, which repeat it as literals.
     */
    public static final String TABLENAME = "COMMON_USER_ENTITY";

    /**
     * Properties of entity CommonUserEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal, true marks the primary key, and the last
         * argument is the SQL column name. Here the key column is the platform-style _id rather
         * than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property App_user_token = new Property(1, String.class, "app_user_token", false, "APP_USER_TOKEN");
        public final static Property App_recycler_token = new Property(2, String.class, "app_recycler_token", false, "APP_RECYCLER_TOKEN");
        public final static Property User_type = new Property(3, String.class, "user_type", false, "USER_TYPE");
        public final static Property LoginType = new Property(4, String.class, "loginType", false, "LOGIN_TYPE");
        public final static Property LoginValue = new Property(5, String.class, "loginValue", false, "LOGIN_VALUE");
    }


    public CommonUserEntityDao(DaoConfig config) {
        super(config);
    }
    
    public CommonUserEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint makes CREATE TABLE fail if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here fixes the ordinals. For example, LOGIN_TYPE is column 4, bind index 5
        // and cursor column offset+4.
        db.execSQL("CREATE TABLE " + constraint + "\"COMMON_USER_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"APP_USER_TOKEN\" TEXT ," + // 1: app_user_token
                "\"APP_RECYCLER_TOKEN\" TEXT ," + // 2: app_recycler_token
                "\"USER_TYPE\" TEXT ," + // 3: user_type
                "\"LOGIN_TYPE\" TEXT ," + // 4: loginType
                "\"LOGIN_VALUE\" TEXT);"); // 5: loginValue
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMMON_USER_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CommonUserEntity entity) {
        // A parameter that is never bound stays NULL after clearing. This lets the null checks
        // below skip fields, and if the statement is reused, a null field cannot keep the previous
        // entity's value.
        stmt.clearBindings();

        // Leaving id unbound puts NULL into _id, so on insert SQLite picks the next AUTOINCREMENT
        // value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String app_user_token = entity.getApp_user_token();
        if (app_user_token != null) {
            stmt.bindString(2, app_user_token);
        }

        String app_recycler_token = entity.getApp_recycler_token();
        if (app_recycler_token != null) {
            stmt.bindString(3, app_recycler_token);
        }

        String user_type = entity.getUser_type();
        if (user_type != null) {
            stmt.bindString(4, user_type);
        }

        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(5, loginType);
        }

        String loginValue = entity.getLoginValue();
        if (loginValue != null) {
            stmt.bindString(6, loginValue);
        }
    }

    /**
     * Same mapping for the platform SQLiteStatement type; keep it identical to the
     * DatabaseStatement overload.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CommonUserEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String app_user_token = entity.getApp_user_token();
        if (app_user_token != null) {
            stmt.bindString(2, app_user_token);
        }

        String app_recycler_token = entity.getApp_recycler_token();
        if (app_recycler_token != null) {
            stmt.bindString(3, app_recycler_token);
        }

        String user_type = entity.getUser_type();
        if (user_type != null) {
            stmt.bindString(4, user_type);
        }

        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(5, loginType);
        }

        String loginValue = entity.getLoginValue();
        if (loginValue != null) {
            stmt.bindString(6, loginValue);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is always the
        // first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CommonUserEntity readEntity(Cursor cursor, int offset) {
        CommonUserEntity entity = new CommonUserEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CommonUserEntity entity, int offset) {
        // Each column is null-checked because every column here is nullable. With offset 3, for
        // example, loginValue comes from cursor column 8.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setApp_user_token(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setApp_recycler_token(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_type(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLoginType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLoginValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CommonUserEntity entity, long rowId) {
        // Called after an insert with the new rowid. Because _id is INTEGER PRIMARY KEY, the rowid
        // is the _id value, so the entity now carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CommonUserEntity entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CommonUserEntity entity) {
        // Unlike getKey, this dereferences entity, so it must not be null. An entity whose id is
        // null counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows in-place update calls on this entity type.
        return true;
    }
    
}
