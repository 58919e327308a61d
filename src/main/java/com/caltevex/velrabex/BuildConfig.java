package com.caltevex.velrabex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltevex.velrabex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2556;
  public static final String VERSION_NAME = "2.7.17.20260924-1039";
  public static final String AI_MODEL_ASSET = "ztl_things_rec_rk3576_yolov8s_int8_2026.7.15_1850.rknn";
  public static final String AI_VERSION = "2026.7.15_1850";
  public static final String BRAND_NAME = "SAMPLEBRAND";
  public static final boolean IS_DEMO = false;
  public static final boolean IS_TEST = true;
  public static final String SERVER_HOST_PRO = "//prod.alpha.example/";
  public static final String SERVER_HOST_DEV = "//staging.alpha.example/";
  public static final String SG_SERVER_HOST_PRO = "//prod.gamma.example/";
  public static final String SG_SERVER_HOST_DEV = "//staging.beta.example/";
  public static final String SG_SERVER_HOST_DEMO = "//settings.delta.example/";
  public static final boolean isRelease = true;
  public static final String isHardwareType = "1029";
  public static final boolean isTestSelf = false;
  public static final boolean checkScanBoardB = true;
  public static final String paymentTerminalType = "DISABLED";
  public static final int VOUCHER_POST_CUT_FEED_MM = 0;
  public static final String CONFIG_SERVER = "";
}
