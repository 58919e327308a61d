/*
 * Lists the built-in model choices; each constant holds a model file name in its public name
 * field.
 */
package com.brametec.rknn_yolov5.utils;

public enum  DefaultModel {
    YOLOV5S_FP("ztl_things_rec_rk3576_yolov8s_int8_2025.5.05_1952.rknn"),
    YOLOV5S_INT8("ztl_things_rec_rk3576_yolov8s_int8_2025.5.05_1952.rknn");

    public final String name;

    DefaultModel(String name) {
        this.name = name;
    }
}
