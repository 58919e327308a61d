/*
 * Keeps login details, several tokens and code URLs in mutable public static fields shared across
 * the process. Every string starts empty except LOGIN_TYPE, which starts as "phone", and
 * IS_PUBLIC_ACCOUNT starts false.
 */
package com.torlarex.domain.session;

public class UserSession {
  public static String USER_PHONE = "";
  public static String USER_NICK_NAME = "";
  public static String USER_PHONE_HIDE = "";
  public static String LOGIN_TYPE = "phone";
  public static String LOGIN_VALUE = "";
  public static String USER_TOKEN = "";

  public static boolean IS_PUBLIC_ACCOUNT = false;

  public static String DEVICE_TOKEN = "";
  public static String SALE_MANAGER_TOKEN = "";
  public static String RECYCLER_TOKEN = "";
  public static String COLLECTOR_NAME = "";

  public static String PUBLIC_CODE_URL = "";

  public static String USER_LOGIN_CODE_URL = "";

  public static String APPLETS_CODE_URL = "";
}
