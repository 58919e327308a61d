/*
 * Immutable record of one unit: the type and number ints and the name are set once in the
 * constructor and only read back through getters, with no setters.
 */
package com.caltevex.yyyiotlib.entity;

/**
 * One entry of a unit list: type, number and name.
 */
public class UnitEntity {
    private int unit_type;
    private int unit_no;
    private String unit_name;

    public UnitEntity(int unit_type, int unit_no, String unit_name) {
        this.unit_type = unit_type;
        this.unit_no = unit_no;
        this.unit_name = unit_name;
    }

    public int getUnit_type() {
        return unit_type;
    }

    public int getUnit_no() {
        return unit_no;
    }

    public String getUnit_name() {
        return unit_name;
    }
}
