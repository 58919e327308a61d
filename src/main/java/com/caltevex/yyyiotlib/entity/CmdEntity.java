/*
 * Mutable holder for one command: box code, function code, status and name, plus an optional
 * hex-string value.
 */
package com.caltevex.yyyiotlib.entity;

public class CmdEntity {

    private int box_code;
    private int func_code;
    private int status;
    private String name;
    private String value;// 16进制字符串

    /**
     * Leaves value null; use the five-argument constructor or setValue when the command must carry
     * data.
     */
    public CmdEntity(int box_code, int func_code, int status, String name) {
        this.box_code = box_code;
        this.func_code = func_code;
        this.status = status;
        this.name = name;
    }

    public CmdEntity(int box_code, int func_code, int status, String name, String value) {
        this.box_code = box_code;
        this.func_code = func_code;
        this.status = status;
        this.name = name;
        this.value = value;
    }

    /**
     * Plain accessors with no validation, so any int, including negatives, is stored as given.
     */
    public int getBox_code() {
        return box_code;
    }

    public void setBox_code(int box_code) {
        this.box_code = box_code;
    }

    public int getFunc_code() {
        return func_code;
    }

    public void setFunc_code(int func_code) {
        this.func_code = func_code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
