/*
 * Mutable description of one device parameter: its name, function code, current value, meaning,
 * remark, setting hint and style, unit, and the list of allowed key/value choices. The
 * paramHaveGet flag records whether the value has been fetched from the device. Nothing here links
 * the list to param_value, so the caller must match a value to its choice.
 */
package com.caltevex.yyyiotlib.entity;

import java.util.List;

public class ParamEntity {

    private String param_name;
    private int param_func_code;
    private String param_value;
    private String param_meaning;
    private String param_remark;
    private String param_set_hint;
    private int param_set_style;
    private String param_unit;
    /**
     * Nothing initializes this list, so it stays null until setParam_values is called; check for
     * null before iterating.
     */
    private List<ParamValuesBean> param_values;
    private boolean mExpand = false;

    //参数是否获取完成
    private boolean paramHaveGet = false;

    public boolean isParamHaveGet() {
        return paramHaveGet;
    }

    public void setParamHaveGet(boolean paramHaveGet) {
        this.paramHaveGet = paramHaveGet;
    }

    public String getParam_name() {
        return param_name;
    }

    public void setParam_name(String param_name) {
        this.param_name = param_name;
    }

    public int getParam_func_code() {
        return param_func_code;
    }

    public void setParam_func_code(int param_func_code) {
        this.param_func_code = param_func_code;
    }

    public String getParam_value() {
        return param_value;
    }

    public void setParam_value(String param_value) {
        this.param_value = param_value;
    }

    public String getParam_meaning() {
        return param_meaning;
    }

    public void setParam_meaning(String param_meaning) {
        this.param_meaning = param_meaning;
    }

    public String getParam_remark() {
        return param_remark;
    }

    public void setParam_remark(String param_remark) {
        this.param_remark = param_remark;
    }

    public String getParam_set_hint() {
        return param_set_hint;
    }

    public void setParam_set_hint(String param_set_hint) {
        this.param_set_hint = param_set_hint;
    }

    public int getParam_set_style() {
        return param_set_style;
    }

    public void setParam_set_style(int param_set_style) {
        this.param_set_style = param_set_style;
    }

    public String getParam_unit() {
        return param_unit;
    }

    public void setParam_unit(String param_unit) {
        this.param_unit = param_unit;
    }

    public List<ParamValuesBean> getParam_values() {
        return param_values;
    }

    public void setParam_values(List<ParamValuesBean> param_values) {
        this.param_values = param_values;
    }

    /**
     * Shows only the function code and value, with Chinese labels. For example, code 12 and value
     * "5" give 功能编号：12 参数值：5, and an unset value prints as null.
     */
    @Override
    public String toString() {
        return "功能编号："+param_func_code+" 参数值："+param_value;
    }

    /**
     * Static nested class, so a choice can be created without an enclosing ParamEntity; each one
     * pairs a display key with its int value.
     */
    public static class ParamValuesBean {

        private int value;
        private String key;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
