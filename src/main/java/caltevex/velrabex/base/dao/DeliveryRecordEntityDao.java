/*
 * Maps DeliveryRecordEntity objects to rows of DELIVERY_RECORD_ENTITY and back for greenDAO.
 * createTable and dropTable issue the DDL, the bindValues overloads write entity fields into
 * statements, and the readEntity methods fill entities from cursor columns. The Properties ordinal
 * is the shared contract: ordinal n is SQL column n, bind index n+1 and cursor column offset+n.
 * Unlike the other fields, time_mills is a primitive long stored NOT NULL and always bound.
 * toPostService is a nullable Integer kept in an INTEGER column.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.DeliveryRecordEntity;

/**
 * DAO for table "DELIVERY_RECORD_ENTITY".
*/
public class DeliveryRecordEntityDao extends AbstractDao<DeliveryRecordEntity, Long> {

    /**
     * Must equal the quoted table name repeated in createTable and dropTable.
     */
    public static final String TABLENAME = "DELIVERY_RECORD_ENTITY";

    /**
     * Properties of entity DeliveryRecordEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 9 fix column positions. For example, Delivery_content, ordinal 7, is bind
         * index 8 and cursor column offset+7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Order_id = new Property(1, String.class, "order_id", false, "ORDER_ID");
        public final static Property Date_time = new Property(2, String.class, "date_time", false, "DATE_TIME");
        /**
         * long.class, not Long, marks a value that can never be null, which matches NOT NULL in
         * the DDL.
         */
        public final static Property Time_mills = new Property(3, long.class, "time_mills", false, "TIME_MILLS");
        public final static Property User_token = new Property(4, String.class, "user_token", false, "USER_TOKEN");
        public final static Property LoginType = new Property(5, String.class, "loginType", false, "LOGIN_TYPE");
        public final static Property LoginValue = new Property(6, String.class, "loginValue", false, "LOGIN_VALUE");
        public final static Property Delivery_content = new Property(7, String.class, "delivery_content", false, "DELIVERY_CONTENT");
        public final static Property RvmDetail = new Property(8, String.class, "rvmDetail", false, "RVM_DETAIL");
        /**
         * Integer, not int, so a missing value is stored as SQL NULL.
         */
        public final static Property ToPostService = new Property(9, Integer.class, "toPostService", false, "TO_POST_SERVICE");
    }


    public DeliveryRecordEntityDao(DaoConfig config) {
        super(config);
    }
    
    public DeliveryRecordEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint makes CREATE TABLE fail when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Adding or moving a column here also means shifting the Properties ordinals, bind indices
        // and read offsets.
        db.execSQL("CREATE TABLE " + constraint + "\"DELIVERY_RECORD_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" TEXT ," + // 1: order_id
                "\"DATE_TIME\" TEXT ," + // 2: date_time
                "\"TIME_MILLS\" INTEGER NOT NULL ," + // 3: time_mills
                "\"USER_TOKEN\" TEXT ," + // 4: user_token
                "\"LOGIN_TYPE\" TEXT ," + // 5: loginType
                "\"LOGIN_VALUE\" TEXT ," + // 6: loginValue
                "\"DELIVERY_CONTENT\" TEXT ," + // 7: delivery_content
                "\"RVM_DETAIL\" TEXT ," + // 8: rvmDetail
                "\"TO_POST_SERVICE\" INTEGER);"); // 9: toPostService
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DELIVERY_RECORD_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeliveryRecordEntity entity) {
        // Clearing first leaves any skipped (null) field as NULL instead of a value left from an
        // earlier binding of the same statement.
        stmt.clearBindings();

        // A null id leaves _id NULL, so SQLite assigns the next AUTOINCREMENT key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindString(2, order_id);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
        // Bound with no null check because the getter returns a primitive; this keeps the NOT NULL
        // column filled on every insert.
        stmt.bindLong(4, entity.getTime_mills());

        String user_token = entity.getUser_token();
        if (user_token != null) {
            stmt.bindString(5, user_token);
        }

        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(6, loginType);
        }

        String loginValue = entity.getLoginValue();
        if (loginValue != null) {
            stmt.bindString(7, loginValue);
        }

        String delivery_content = entity.getDelivery_content();
        if (delivery_content != null) {
            stmt.bindString(8, delivery_content);
        }

        String rvmDetail = entity.getRvmDetail();
        if (rvmDetail != null) {
            stmt.bindString(9, rvmDetail);
        }

        Integer toPostService = entity.getToPostService();
        if (toPostService != null) {
            // The Integer is widened to long for binding; SQLite keeps both as INTEGER.
            stmt.bindLong(10, toPostService);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeliveryRecordEntity entity) {
        // Same mapping for the platform SQLiteStatement type; keep it in step with the
        // DatabaseStatement overload.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindString(2, order_id);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
        stmt.bindLong(4, entity.getTime_mills());

        String user_token = entity.getUser_token();
        if (user_token != null) {
            stmt.bindString(5, user_token);
        }

        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(6, loginType);
        }

        String loginValue = entity.getLoginValue();
        if (loginValue != null) {
            stmt.bindString(7, loginValue);
        }

        String delivery_content = entity.getDelivery_content();
        if (delivery_content != null) {
            stmt.bindString(8, delivery_content);
        }

        String rvmDetail = entity.getRvmDetail();
        if (rvmDetail != null) {
            stmt.bindString(9, rvmDetail);
        }

        Integer toPostService = entity.getToPostService();
        if (toPostService != null) {
            stmt.bindLong(10, toPostService);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DeliveryRecordEntity readEntity(Cursor cursor, int offset) {
        DeliveryRecordEntity entity = new DeliveryRecordEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DeliveryRecordEntity entity, int offset) {
        // offset lets this entity's columns start anywhere in the cursor row. With offset 0,
        // RVM_DETAIL is read from column 8.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // No isNull check is needed, because the schema makes TIME_MILLS NOT NULL.
        entity.setTime_mills(cursor.getLong(offset + 3));
        entity.setUser_token(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLoginType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLoginValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDelivery_content(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRvmDetail(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // getInt is boxed into Integer. SQL NULL maps to null rather than 0, so unset and zero
        // stay distinct.
        entity.setToPostService(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DeliveryRecordEntity entity, long rowId) {
        // The rowid passed in is the _id value, because _id is INTEGER PRIMARY KEY. Storing it
        // lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DeliveryRecordEntity entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeliveryRecordEntity entity) {
        // Needs a non-null entity. A null id means the record has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true enables in-place update calls for this entity type.
        return true;
    }
    
}
