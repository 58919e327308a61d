/*
 * greenDAO mapping for BarCodeInfo rows in BAR_CODE_INFO. The table has an autoincrement id plus
 * barcode, name, material, container type, recognition type, a REAL deposit fee, and integer
 * capacity and length, height and weight bounds, fourteen columns in all. Each column keeps one
 * ordinal i everywhere: index i in Properties, position i in CREATE TABLE, cursor column offset +
 * i and statement parameter i + 1. Inserts bind an entity through bindValues, reads build one with
 * readEntity, and updateKeyAfterInsert stores the new row id on the entity.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import caltevex.velrabex.base.entity.BarCodeInfo;

/**
 * DAO for table "BAR_CODE_INFO".
*/
public class BarCodeInfoDao extends AbstractDao<BarCodeInfo, Long> {

    public static final String TABLENAME = "BAR_CODE_INFO";

    /**
     * Properties of entity BarCodeInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Barcode = new Property(1, String.class, "barcode", false, "BARCODE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Material = new Property(3, String.class, "material", false, "MATERIAL");
        public final static Property ContainerType = new Property(4, String.class, "containerType", false, "CONTAINER_TYPE");
        /**
         * The Java name DMRecognitionType maps to column DMRECOGNITION_TYPE, with no underscore
         * after DM.
         */
        public final static Property DMRecognitionType = new Property(5, String.class, "DMRecognitionType", false, "DMRECOGNITION_TYPE");
        /**
         * The only floating-point field, stored as a REAL column.
         */
        public final static Property DepositFee = new Property(6, Double.class, "depositFee", false, "DEPOSIT_FEE");
        /**
         * From here to ordinal 13 the fields are Integer, stored in INTEGER columns.
         */
        public final static Property Capacity = new Property(7, Integer.class, "capacity", false, "CAPACITY");
        public final static Property LengthMin = new Property(8, Integer.class, "lengthMin", false, "LENGTH_MIN");
        public final static Property LengthMax = new Property(9, Integer.class, "lengthMax", false, "LENGTH_MAX");
        public final static Property HeightMin = new Property(10, Integer.class, "heightMin", false, "HEIGHT_MIN");
        public final static Property HeightMax = new Property(11, Integer.class, "heightMax", false, "HEIGHT_MAX");
        public final static Property WeightMin = new Property(12, Integer.class, "weightMin", false, "WEIGHT_MIN");
        public final static Property WeightMax = new Property(13, Integer.class, "weightMax", false, "WEIGHT_MAX");
    }


    public BarCodeInfoDao(DaoConfig config) {
        super(config);
    }
    
    public BarCodeInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, an existing table is left as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, because readEntity reads by
        // position.
        db.execSQL("CREATE TABLE " + constraint + "\"BAR_CODE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BARCODE\" TEXT ," + // 1: barcode
                "\"NAME\" TEXT ," + // 2: name
                "\"MATERIAL\" TEXT ," + // 3: material
                "\"CONTAINER_TYPE\" TEXT ," + // 4: containerType
                "\"DMRECOGNITION_TYPE\" TEXT ," + // 5: DMRecognitionType
                "\"DEPOSIT_FEE\" REAL ," + // 6: depositFee
                "\"CAPACITY\" INTEGER ," + // 7: capacity
                "\"LENGTH_MIN\" INTEGER ," + // 8: lengthMin
                "\"LENGTH_MAX\" INTEGER ," + // 9: lengthMax
                "\"HEIGHT_MIN\" INTEGER ," + // 10: heightMin
                "\"HEIGHT_MAX\" INTEGER ," + // 11: heightMax
                "\"WEIGHT_MIN\" INTEGER ," + // 12: weightMin
                "\"WEIGHT_MAX\" INTEGER);"); // 13: weightMax
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes all stored rows; with ifExists, a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BAR_CODE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BarCodeInfo entity) {
        // Clearing first makes each null field bind as NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id binds NULL, so SQLite assigns the next id.
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(4, material);
        }

        String containerType = entity.getContainerType();
        if (containerType != null) {
            stmt.bindString(5, containerType);
        }

        String DMRecognitionType = entity.getDMRecognitionType();
        if (DMRecognitionType != null) {
            stmt.bindString(6, DMRecognitionType);
        }

        Double depositFee = entity.getDepositFee();
        if (depositFee != null) {
            // Bound as a double, at parameter 7 for ordinal 6.
            stmt.bindDouble(7, depositFee);
        }

        Integer capacity = entity.getCapacity();
        if (capacity != null) {
            // Integer fields bind through bindLong, with the int widened to long.
            stmt.bindLong(8, capacity);
        }

        Integer lengthMin = entity.getLengthMin();
        if (lengthMin != null) {
            stmt.bindLong(9, lengthMin);
        }

        Integer lengthMax = entity.getLengthMax();
        if (lengthMax != null) {
            stmt.bindLong(10, lengthMax);
        }

        Integer heightMin = entity.getHeightMin();
        if (heightMin != null) {
            stmt.bindLong(11, heightMin);
        }

        Integer heightMax = entity.getHeightMax();
        if (heightMax != null) {
            stmt.bindLong(12, heightMax);
        }

        Integer weightMin = entity.getWeightMin();
        if (weightMin != null) {
            stmt.bindLong(13, weightMin);
        }

        Integer weightMax = entity.getWeightMax();
        if (weightMax != null) {
            // The last parameter is 14, one more than the last ordinal, 13.
            stmt.bindLong(14, weightMax);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BarCodeInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(4, material);
        }

        String containerType = entity.getContainerType();
        if (containerType != null) {
            stmt.bindString(5, containerType);
        }

        String DMRecognitionType = entity.getDMRecognitionType();
        if (DMRecognitionType != null) {
            stmt.bindString(6, DMRecognitionType);
        }

        Double depositFee = entity.getDepositFee();
        if (depositFee != null) {
            stmt.bindDouble(7, depositFee);
        }

        Integer capacity = entity.getCapacity();
        if (capacity != null) {
            stmt.bindLong(8, capacity);
        }

        Integer lengthMin = entity.getLengthMin();
        if (lengthMin != null) {
            stmt.bindLong(9, lengthMin);
        }

        Integer lengthMax = entity.getLengthMax();
        if (lengthMax != null) {
            stmt.bindLong(10, lengthMax);
        }

        Integer heightMin = entity.getHeightMin();
        if (heightMin != null) {
            stmt.bindLong(11, heightMin);
        }

        Integer heightMax = entity.getHeightMax();
        if (heightMax != null) {
            stmt.bindLong(12, heightMax);
        }

        Integer weightMin = entity.getWeightMin();
        if (weightMin != null) {
            stmt.bindLong(13, weightMin);
        }

        Integer weightMax = entity.getWeightMax();
        if (weightMax != null) {
            stmt.bindLong(14, weightMax);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row; the id is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BarCodeInfo readEntity(Cursor cursor, int offset) {
        // A new entity, filled by the overload below.
        BarCodeInfo entity = new BarCodeInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BarCodeInfo entity, int offset) {
        // Each column is read at offset + ordinal, and a NULL column gives a null field rather
        // than 0.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBarcode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMaterial(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContainerType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDMRecognitionType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // getDouble and getInt match the REAL and INTEGER column types.
        entity.setDepositFee(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setCapacity(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setLengthMin(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLengthMax(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setHeightMin(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setHeightMax(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setWeightMin(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setWeightMax(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BarCodeInfo entity, long rowId) {
        // The row id from the insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BarCodeInfo entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BarCodeInfo entity) {
        // Unlike getKey, this needs a non-null entity, because it calls getId directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Stored entities may be updated in place.
        return true;
    }
    
}
