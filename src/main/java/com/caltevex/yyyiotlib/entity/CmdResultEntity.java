/*
 * Mutable record of one command result: which box and function answered, a status, a description,
 * a string value, an operation id and the raw message text it came from.
 */
package com.caltevex.yyyiotlib.entity;

public class CmdResultEntity {
    private int box_code;
    private int func_code;
    /**
     * Starts at -1 so an unset passage number is visible; the other ints start at 0, where 0
     * cannot be told apart from unset.
     */
    private int passage_num = -1;
    private int status;
    private String desc;
    private String value;// 字符串类型
    private int operate_id;
    private String raw_data;//存储原始报文

    public String getRaw_data() {
        return raw_data;
    }

    public void setRaw_data(String raw_data) {
        this.raw_data = raw_data;
    }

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

    public int getPassage_num() {
        return passage_num;
    }

    public void setPassage_num(int passage_num) {
        this.passage_num = passage_num;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOperate_id() {
        return operate_id;
    }

    public void setOperate_id(int operate_id) {
        this.operate_id = operate_id;
    }
}
