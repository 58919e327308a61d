/*
 * Maps the Containers entity to the SQLite table CONTAINERS through greenDAO's AbstractDao: it
 * creates and drops the table, writes each entity field into a prepared statement, and rebuilds
 * entities from cursor rows. The Properties ordinals, the column order in createTable, the 1-based
 * bind indices and the 0-based cursor offsets all describe the same 38-column layout, so adding or
 * moving a column means changing all four together. The base class calls bindValues for inserts
 * and updates, readEntity and readKey for query results, and updateKeyAfterInsert to copy the new
 * row id back into the entity.
 */
package caltevex.velrabex.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.velrabex.base.entity.Containers;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTAINERS".
*/
public class ContainersDao extends AbstractDao<Containers, Long> {

    /**
     * Table name used by the base class and by query builders; it must match the quoted name that
     * createTable and dropTable put into their SQL.
     */
    public static final String TABLENAME = "CONTAINERS";

    /**
     * Properties of entity Containers.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, entity field name, primary-key flag and
         * column name. The ordinal equals the cursor offset read in readEntity and is one less
         * than the bind index, so Id at ordinal 0 binds at index 1. Only Id is flagged as the
         * primary key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AttemptId = new Property(1, String.class, "attemptId", false, "ATTEMPT_ID");
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Accepted = new Property(3, String.class, "accepted", false, "ACCEPTED");
        public final static Property ReturnCode = new Property(4, Integer.class, "returnCode", false, "RETURN_CODE");
        public final static Property Barcode = new Property(5, String.class, "barcode", false, "BARCODE");
        public final static Property DmCode = new Property(6, String.class, "dmCode", false, "DM_CODE");
        public final static Property Length = new Property(7, Integer.class, "length", false, "LENGTH");
        public final static Property Height = new Property(8, Integer.class, "height", false, "HEIGHT");
        public final static Property Weight = new Property(9, Integer.class, "weight", false, "WEIGHT");
        public final static Property ContainerType = new Property(10, String.class, "containerType", false, "CONTAINER_TYPE");
        public final static Property Material = new Property(11, String.class, "material", false, "MATERIAL");
        public final static Property LogoRecognized = new Property(12, String.class, "logoRecognized", false, "LOGO_RECOGNIZED");
        /**
         * The column name D_MRECOGNITION_TYPE is exactly what createTable declares, so queries
         * built from this Property match the table as created.
         */
        public final static Property DMRecognitionType = new Property(13, String.class, "dMRecognitionType", false, "D_MRECOGNITION_TYPE");
        public final static Property DmCodeRecognized = new Property(14, String.class, "dmCodeRecognized", false, "DM_CODE_RECOGNIZED");
        public final static Property DmRead = new Property(15, String.class, "dmRead", false, "DM_READ");
        /**
         * DepositFee is the only Double field; it is stored in a REAL column, bound with
         * bindDouble and read back with getDouble.
         */
        public final static Property DepositFee = new Property(16, Double.class, "depositFee", false, "DEPOSIT_FEE");
        public final static Property Name = new Property(17, String.class, "name", false, "NAME");
        public final static Property Picture = new Property(18, String.class, "picture", false, "PICTURE");
        /**
         * NO_AIPICTURE likewise matches the column string in createTable, and queries must use
         * this Property rather than a hand-written name.
         */
        public final static Property NoAIPicture = new Property(19, String.class, "noAIPicture", false, "NO_AIPICTURE");
        public final static Property TypeCode = new Property(20, String.class, "typeCode", false, "TYPE_CODE");
        public final static Property AiX = new Property(21, Integer.class, "aiX", false, "AI_X");
        public final static Property AiY = new Property(22, Integer.class, "aiY", false, "AI_Y");
        public final static Property AiW = new Property(23, Integer.class, "aiW", false, "AI_W");
        public final static Property AiH = new Property(24, Integer.class, "aiH", false, "AI_H");
        public final static Property MetalFrequency = new Property(25, Integer.class, "metalFrequency", false, "METAL_FREQUENCY");
        public final static Property LengthMin = new Property(26, Integer.class, "lengthMin", false, "LENGTH_MIN");
        public final static Property LengthMax = new Property(27, Integer.class, "lengthMax", false, "LENGTH_MAX");
        public final static Property HeightMin = new Property(28, Integer.class, "heightMin", false, "HEIGHT_MIN");
        public final static Property HeightMax = new Property(29, Integer.class, "heightMax", false, "HEIGHT_MAX");
        public final static Property WeightMin = new Property(30, Integer.class, "weightMin", false, "WEIGHT_MIN");
        public final static Property WeightMax = new Property(31, Integer.class, "weightMax", false, "WEIGHT_MAX");
        /**
         * CurrentDetect and DoorDetect use primitive boolean, so they are never null; createTable
         * declares their columns NOT NULL, and the bind and read code stores them as 1 or 0.
         */
        public final static Property CurrentDetect = new Property(32, boolean.class, "currentDetect", false, "CURRENT_DETECT");
        public final static Property DoorDetect = new Property(33, boolean.class, "doorDetect", false, "DOOR_DETECT");
        public final static Property CpuUsage = new Property(34, Integer.class, "cpuUsage", false, "CPU_USAGE");
        public final static Property GpuUsage = new Property(35, Integer.class, "gpuUsage", false, "GPU_USAGE");
        /**
         * NpuUsage is a String, unlike the Integer CPU, GPU and memory usage fields, so it lives
         * in a TEXT column and is bound with bindString.
         */
        public final static Property NpuUsage = new Property(36, String.class, "npuUsage", false, "NPU_USAGE");
        /**
         * MemoryUsage at ordinal 37 is the last column; a new column would take ordinal 38, bind
         * index 39 and cursor offset offset + 38.
         */
        public final static Property MemoryUsage = new Property(37, Integer.class, "memoryUsage", false, "MEMORY_USAGE");
    }


    /**
     * Builds the DAO from a DaoConfig alone, with no session; the config carries the table and
     * column information that the base class works with.
     */
    public ContainersDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant for a DAO that belongs to a DaoSession, which is passed on to the base class
     * together with the config.
     */
    public ContainersDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here fixes the positions that readEntity reads by offset. Because _id
        // is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns it when the bound id is NULL and
        // never reuses the ids of deleted rows. Only CURRENT_DETECT and DOOR_DETECT are NOT NULL,
        // matching the two primitive boolean fields.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTAINERS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ATTEMPT_ID\" TEXT," + // 1: attemptId
                "\"TIMESTAMP\" INTEGER," + // 2: timestamp
                "\"ACCEPTED\" TEXT," + // 3: accepted
                "\"RETURN_CODE\" INTEGER," + // 4: returnCode
                "\"BARCODE\" TEXT," + // 5: barcode
                "\"DM_CODE\" TEXT," + // 6: dmCode
                "\"LENGTH\" INTEGER," + // 7: length
                "\"HEIGHT\" INTEGER," + // 8: height
                "\"WEIGHT\" INTEGER," + // 9: weight
                "\"CONTAINER_TYPE\" TEXT," + // 10: containerType
                "\"MATERIAL\" TEXT," + // 11: material
                "\"LOGO_RECOGNIZED\" TEXT," + // 12: logoRecognized
                "\"D_MRECOGNITION_TYPE\" TEXT," + // 13: dMRecognitionType
                "\"DM_CODE_RECOGNIZED\" TEXT," + // 14: dmCodeRecognized
                "\"DM_READ\" TEXT," + // 15: dmRead
                "\"DEPOSIT_FEE\" REAL," + // 16: depositFee
                "\"NAME\" TEXT," + // 17: name
                "\"PICTURE\" TEXT," + // 18: picture
                "\"NO_AIPICTURE\" TEXT," + // 19: noAIPicture
                "\"TYPE_CODE\" TEXT," + // 20: typeCode
                "\"AI_X\" INTEGER," + // 21: aiX
                "\"AI_Y\" INTEGER," + // 22: aiY
                "\"AI_W\" INTEGER," + // 23: aiW
                "\"AI_H\" INTEGER," + // 24: aiH
                "\"METAL_FREQUENCY\" INTEGER," + // 25: metalFrequency
                "\"LENGTH_MIN\" INTEGER," + // 26: lengthMin
                "\"LENGTH_MAX\" INTEGER," + // 27: lengthMax
                "\"HEIGHT_MIN\" INTEGER," + // 28: heightMin
                "\"HEIGHT_MAX\" INTEGER," + // 29: heightMax
                "\"WEIGHT_MIN\" INTEGER," + // 30: weightMin
                "\"WEIGHT_MAX\" INTEGER," + // 31: weightMax
                "\"CURRENT_DETECT\" INTEGER NOT NULL ," + // 32: currentDetect
                "\"DOOR_DETECT\" INTEGER NOT NULL ," + // 33: doorDetect
                "\"CPU_USAGE\" INTEGER," + // 34: cpuUsage
                "\"GPU_USAGE\" INTEGER," + // 35: gpuUsage
                "\"NPU_USAGE\" TEXT," + // 36: npuUsage
                "\"MEMORY_USAGE\" INTEGER);"); // 37: memoryUsage
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a table that is absent is not an error; without it,
        // SQLite raises an error when the table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTAINERS\"";
        db.execSQL(sql);
    }

    /**
     * Fills a prepared insert or update statement through greenDAO's Database abstraction. The
     * SQLiteStatement overload below does the same for Android's native statement, and the two
     * must bind the same index for every field.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Containers entity) {
        // Statements are reused across calls, so clearing first is what turns a null field into
        // SQL NULL. For example, if entity A bound barcode "X" and entity B has no barcode,
        // skipping clearBindings would also store "X" for B.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound and therefore NULL, which lets the AUTOINCREMENT
        // key assign a new row id on insert; an id that is already set is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // From here on, each nullable field is bound only when it is non-null, at index ordinal +
        // 1; attemptId has ordinal 1 and so binds at index 2.
        String attemptId = entity.getAttemptId();
        if (attemptId != null) {
            stmt.bindString(2, attemptId);
        }
 
        // A null timestamp is left unbound rather than written as 0, so a missing value reads back
        // as null and not as the number 0.
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
 
        String accepted = entity.getAccepted();
        if (accepted != null) {
            stmt.bindString(4, accepted);
        }
 
        // Integer values go through bindLong, widened to long, and SQLite stores them in the
        // INTEGER column without loss.
        Integer returnCode = entity.getReturnCode();
        if (returnCode != null) {
            stmt.bindLong(5, returnCode);
        }
 
        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(6, barcode);
        }
 
        String dmCode = entity.getDmCode();
        if (dmCode != null) {
            stmt.bindString(7, dmCode);
        }
 
        Integer length = entity.getLength();
        if (length != null) {
            stmt.bindLong(8, length);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(9, height);
        }
 
        Integer weight = entity.getWeight();
        if (weight != null) {
            stmt.bindLong(10, weight);
        }
 
        String containerType = entity.getContainerType();
        if (containerType != null) {
            stmt.bindString(11, containerType);
        }
 
        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(12, material);
        }
 
        String logoRecognized = entity.getLogoRecognized();
        if (logoRecognized != null) {
            stmt.bindString(13, logoRecognized);
        }
 
        String dMRecognitionType = entity.getDMRecognitionType();
        if (dMRecognitionType != null) {
            stmt.bindString(14, dMRecognitionType);
        }
 
        String dmCodeRecognized = entity.getDmCodeRecognized();
        if (dmCodeRecognized != null) {
            stmt.bindString(15, dmCodeRecognized);
        }
 
        String dmRead = entity.getDmRead();
        if (dmRead != null) {
            stmt.bindString(16, dmRead);
        }
 
        // depositFee is the one field bound with bindDouble, to match its REAL column.
        Double depositFee = entity.getDepositFee();
        if (depositFee != null) {
            stmt.bindDouble(17, depositFee);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(18, name);
        }
 
        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(19, picture);
        }
 
        String noAIPicture = entity.getNoAIPicture();
        if (noAIPicture != null) {
            stmt.bindString(20, noAIPicture);
        }
 
        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(21, typeCode);
        }
 
        Integer aiX = entity.getAiX();
        if (aiX != null) {
            stmt.bindLong(22, aiX);
        }
 
        Integer aiY = entity.getAiY();
        if (aiY != null) {
            stmt.bindLong(23, aiY);
        }
 
        Integer aiW = entity.getAiW();
        if (aiW != null) {
            stmt.bindLong(24, aiW);
        }
 
        Integer aiH = entity.getAiH();
        if (aiH != null) {
            stmt.bindLong(25, aiH);
        }
 
        Integer metalFrequency = entity.getMetalFrequency();
        if (metalFrequency != null) {
            stmt.bindLong(26, metalFrequency);
        }
 
        // The min and max bounds at indices 27 to 32 are each bound on their own. A null lengthMin
        // with a set lengthMax stores NULL and the number respectively, and nothing here compares
        // the two values.
        Integer lengthMin = entity.getLengthMin();
        if (lengthMin != null) {
            stmt.bindLong(27, lengthMin);
        }
 
        Integer lengthMax = entity.getLengthMax();
        if (lengthMax != null) {
            stmt.bindLong(28, lengthMax);
        }
 
        Integer heightMin = entity.getHeightMin();
        if (heightMin != null) {
            stmt.bindLong(29, heightMin);
        }
 
        Integer heightMax = entity.getHeightMax();
        if (heightMax != null) {
            stmt.bindLong(30, heightMax);
        }
 
        Integer weightMin = entity.getWeightMin();
        if (weightMin != null) {
            stmt.bindLong(31, weightMin);
        }
 
        Integer weightMax = entity.getWeightMax();
        if (weightMax != null) {
            stmt.bindLong(32, weightMax);
        }
        // The boolean fields are bound unconditionally as 1 or 0, since primitive booleans cannot
        // be null and their columns are NOT NULL; currentDetect set to true binds 1L at index 33.
        stmt.bindLong(33, entity.getCurrentDetect() ? 1L: 0L);
        stmt.bindLong(34, entity.getDoorDetect() ? 1L: 0L);
 
        Integer cpuUsage = entity.getCpuUsage();
        if (cpuUsage != null) {
            stmt.bindLong(35, cpuUsage);
        }
 
        Integer gpuUsage = entity.getGpuUsage();
        if (gpuUsage != null) {
            stmt.bindLong(36, gpuUsage);
        }
 
        // npuUsage is text, so it is bound with bindString at index 37, between the integer usage
        // values.
        String npuUsage = entity.getNpuUsage();
        if (npuUsage != null) {
            stmt.bindString(37, npuUsage);
        }
 
        // memoryUsage at index 38 is the last parameter, matching the 38 columns of the table.
        Integer memoryUsage = entity.getMemoryUsage();
        if (memoryUsage != null) {
            stmt.bindLong(38, memoryUsage);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, but for Android's
     * SQLiteStatement; any change to the indices or the null handling in one overload needs the
     * same change here.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Containers entity) {
        // Clears the values a previous entity left on this reused statement, for the same reason
        // as in the other overload.
        stmt.clearBindings();
 
        // As above, a null id stays NULL so that the table assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String attemptId = entity.getAttemptId();
        if (attemptId != null) {
            stmt.bindString(2, attemptId);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
 
        String accepted = entity.getAccepted();
        if (accepted != null) {
            stmt.bindString(4, accepted);
        }
 
        Integer returnCode = entity.getReturnCode();
        if (returnCode != null) {
            stmt.bindLong(5, returnCode);
        }
 
        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(6, barcode);
        }
 
        String dmCode = entity.getDmCode();
        if (dmCode != null) {
            stmt.bindString(7, dmCode);
        }
 
        Integer length = entity.getLength();
        if (length != null) {
            stmt.bindLong(8, length);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(9, height);
        }
 
        Integer weight = entity.getWeight();
        if (weight != null) {
            stmt.bindLong(10, weight);
        }
 
        String containerType = entity.getContainerType();
        if (containerType != null) {
            stmt.bindString(11, containerType);
        }
 
        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(12, material);
        }
 
        String logoRecognized = entity.getLogoRecognized();
        if (logoRecognized != null) {
            stmt.bindString(13, logoRecognized);
        }
 
        String dMRecognitionType = entity.getDMRecognitionType();
        if (dMRecognitionType != null) {
            stmt.bindString(14, dMRecognitionType);
        }
 
        String dmCodeRecognized = entity.getDmCodeRecognized();
        if (dmCodeRecognized != null) {
            stmt.bindString(15, dmCodeRecognized);
        }
 
        String dmRead = entity.getDmRead();
        if (dmRead != null) {
            stmt.bindString(16, dmRead);
        }
 
        Double depositFee = entity.getDepositFee();
        if (depositFee != null) {
            stmt.bindDouble(17, depositFee);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(18, name);
        }
 
        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(19, picture);
        }
 
        String noAIPicture = entity.getNoAIPicture();
        if (noAIPicture != null) {
            stmt.bindString(20, noAIPicture);
        }
 
        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(21, typeCode);
        }
 
        Integer aiX = entity.getAiX();
        if (aiX != null) {
            stmt.bindLong(22, aiX);
        }
 
        Integer aiY = entity.getAiY();
        if (aiY != null) {
            stmt.bindLong(23, aiY);
        }
 
        Integer aiW = entity.getAiW();
        if (aiW != null) {
            stmt.bindLong(24, aiW);
        }
 
        Integer aiH = entity.getAiH();
        if (aiH != null) {
            stmt.bindLong(25, aiH);
        }
 
        Integer metalFrequency = entity.getMetalFrequency();
        if (metalFrequency != null) {
            stmt.bindLong(26, metalFrequency);
        }
 
        Integer lengthMin = entity.getLengthMin();
        if (lengthMin != null) {
            stmt.bindLong(27, lengthMin);
        }
 
        Integer lengthMax = entity.getLengthMax();
        if (lengthMax != null) {
            stmt.bindLong(28, lengthMax);
        }
 
        Integer heightMin = entity.getHeightMin();
        if (heightMin != null) {
            stmt.bindLong(29, heightMin);
        }
 
        Integer heightMax = entity.getHeightMax();
        if (heightMax != null) {
            stmt.bindLong(30, heightMax);
        }
 
        Integer weightMin = entity.getWeightMin();
        if (weightMin != null) {
            stmt.bindLong(31, weightMin);
        }
 
        Integer weightMax = entity.getWeightMax();
        if (weightMax != null) {
            stmt.bindLong(32, weightMax);
        }
        // The booleans again become 1L or 0L with no null check, filling indices 33 and 34 between
        // weightMax and cpuUsage.
        stmt.bindLong(33, entity.getCurrentDetect() ? 1L: 0L);
        stmt.bindLong(34, entity.getDoorDetect() ? 1L: 0L);
 
        Integer cpuUsage = entity.getCpuUsage();
        if (cpuUsage != null) {
            stmt.bindLong(35, cpuUsage);
        }
 
        Integer gpuUsage = entity.getGpuUsage();
        if (gpuUsage != null) {
            stmt.bindLong(36, gpuUsage);
        }
 
        String npuUsage = entity.getNpuUsage();
        if (npuUsage != null) {
            stmt.bindString(37, npuUsage);
        }
 
        Integer memoryUsage = entity.getMemoryUsage();
        if (memoryUsage != null) {
            stmt.bindLong(38, memoryUsage);
        }
    }

    /**
     * Reads the primary key from the first of this entity's columns at the given offset. isNull is
     * checked first because getLong cannot report NULL, so a missing _id yields a null key instead
     * of a number.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Containers readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the columns that start at offset, so the same code works when
        // this table's columns do not begin at cursor position 0; offset + k reads the column with
        // ordinal k, so with offset 5 the timestamp comes from cursor column 7. The arguments
        // follow the entity constructor's parameter order. The two booleans are read with getShort
        // != 0 and no isNull check, which relies on their NOT NULL columns.
        Containers entity = new Containers(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // attemptId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // timestamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accepted
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // returnCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // barcode
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // dmCode
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // length
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // height
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // weight
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // containerType
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // material
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // logoRecognized
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // dMRecognitionType
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // dmCodeRecognized
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // dmRead
            cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16), // depositFee
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // name
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // picture
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // noAIPicture
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // typeCode
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // aiX
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // aiY
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // aiW
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // aiH
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // metalFrequency
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // lengthMin
            cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // lengthMax
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // heightMin
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // heightMax
            cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30), // weightMin
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // weightMax
            cursor.getShort(offset + 32) != 0, // currentDetect
            cursor.getShort(offset + 33) != 0, // doorDetect
            cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34), // cpuUsage
            cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35), // gpuUsage
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // npuUsage
            cursor.isNull(offset + 37) ? null : cursor.getInt(offset + 37) // memoryUsage
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Containers entity, int offset) {
        // Refills an existing entity in place from the row, field by field, using the same offsets
        // as the constructor-based readEntity, so both methods must change together. Every field
        // is overwritten, including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAttemptId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAccepted(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setReturnCode(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setBarcode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDmCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLength(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setHeight(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setWeight(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setContainerType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMaterial(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLogoRecognized(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDMRecognitionType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDmCodeRecognized(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDmRead(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // depositFee is read with getDouble, matching its REAL column and the bindDouble call on
        // the write side.
        entity.setDepositFee(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setPicture(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setNoAIPicture(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setTypeCode(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setAiX(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setAiY(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setAiW(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setAiH(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setMetalFrequency(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setLengthMin(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setLengthMax(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
        entity.setHeightMin(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setHeightMax(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setWeightMin(cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30));
        entity.setWeightMax(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        // The booleans are read without an isNull check because their columns are NOT NULL; any
        // non-zero stored value reads as true, so 1 gives true and 0 gives false.
        entity.setCurrentDetect(cursor.getShort(offset + 32) != 0);
        entity.setDoorDetect(cursor.getShort(offset + 33) != 0);
        entity.setCpuUsage(cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34));
        entity.setGpuUsage(cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35));
        entity.setNpuUsage(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        // memoryUsage at offset + 37 is the last column read, which completes the 38-column row.
        entity.setMemoryUsage(cursor.isNull(offset + 37) ? null : cursor.getInt(offset + 37));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Containers entity, long rowId) {
        // After an insert, the row id that SQLite returned becomes the entity's id, so the
        // caller's object now carries its key; with an INTEGER PRIMARY KEY, the rowid and _id are
        // the same value.
        entity.setId(rowId);
        // The same value is returned as the Long key for the base class to use.
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Containers entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Containers entity) {
        // Unlike getKey, this reads the id without checking entity for null, so it expects a
        // non-null entity; an entity that has not yet been inserted, and so has a null id, reports
        // no key.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the AbstractDao base class that entities of this type can be
        // updated through this DAO, using the _id key that they carry.
        return true;
    }
    
}
