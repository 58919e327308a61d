package com.alnolix.pclservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.pclservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final Integer VERSION_CODE = 73;
  public static final String VERSION_NAME = "2.24.03";
  public static final String LibraryTag = "PCLSERVICELIB";
  public static final String VersionAddon = "1.34.3";
  public static final Long LimitTimeUsed = 1785051338310L;
  public static final Boolean isTestVersion = false;
}
