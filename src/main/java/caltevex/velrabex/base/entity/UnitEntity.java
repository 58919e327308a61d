/*
 * Plain holder for one entry of a maintenance list. It is built through one of two constructors
 * and then read or edited through its accessors. The public constants give the type and button
 * numbers of the AI camera and weigher test buttons.
 */
package caltevex.velrabex.base.entity;

/**
 * One row of a maintenance list: a unit (motor, door, sensor, camera) by type and number, its
 * name and the value shown for it. The constructors take the unit's number first.
 */
public class UnitEntity {
    /** The AI camera's test buttons (type) and their numbers. */
    public static final int TYPE_AI = 44;
    /**
     * The numbers overlap across types: 1 is both AI_UPLOAD_TO_SERVER and WEIGHT_MEASURE. A number
     * therefore means nothing without its type.
     */
    public static final int AI_GET_DIMENSION = 0;
    public static final int AI_UPLOAD_TO_SERVER = 1;
    public static final int AI_SIZE_CALIBRATION = 2;
    /** The weigher's test buttons (type 6, as on the test tab): weigh (1) and zero (3). */
    public static final int TYPE_WEIGHT = 6;
    public static final int WEIGHT_MEASURE = 1;
    public static final int WEIGHT_ZEROING = 3;

    /**
     * Has no setter, so it is fixed at construction; the (no, name, value) constructor leaves it
     * 0.
     */
    private int unit_type;
    private int unit_no;
    private String unit_name;
    private String value;

    public UnitEntity(int unit_no, int unit_type, String unit_name) {
        this.unit_type = unit_type;
        this.unit_no = unit_no;
        this.unit_name = unit_name;
    }

    /**
     * Overload choice depends only on the second argument. (1, TYPE_WEIGHT, "Weigh") picks the
     * other constructor, and a String in that place picks this one.
     */
    public UnitEntity(int unit_no, String unit_name, String value) {
        this.unit_no = unit_no;
        this.unit_name = unit_name;
        this.value = value;
    }

    public int getUnit_type() {
        return unit_type;
    }

    public int getUnit_no() {
        return unit_no;
    }

    public void setUnit_no(int unit_no) {
        this.unit_no = unit_no;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
