/*
 * Integer codes for which materials to check, matching the values returned by
 * HardwareSettingHandler.checkDetectionMaterial.
 */
package com.caltevex.velrabex.handler.logic;

public class MaterialDetection {
    /**
     * 全不检测
     */
    public static final Integer NONE = 0;
    /**
     * 只检测瓶子
     */
    public static final Integer ONLY_BOTTLES = 1;
    /**
     * 只检测罐子
     */
    public static final Integer ONLY_CANS = 2;
    /**
     * 全部检测
     */
    public static final Integer ALL = 3;

}
