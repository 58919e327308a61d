/*
 * Holds device identity in mutable public static fields shared across the process. The strings
 * start empty and the integers start at fixed defaults until something assigns them.
 */
package com.torlarex.domain.session;

public class DeviceIdentity {
  public static int AGENT_ID = 0;
  public static int VENUE_ID = 0;
  public static int KID = 999;
  public static int XHL_AGENT_ID = 1365;
  public static int YYY_DEVICE_ID = 999;
  public static String MAC_ADDRESS = "";
  public static String DEVICE_CODE = "";
  public static String FIRMWARE_VERSION = "";
  public static String ANDROID_DEVICE_ID = "";
  public static boolean DEVICE_INFO_UPDATE = false;

  public static String DETAIL_ADDRESS = "";
}
