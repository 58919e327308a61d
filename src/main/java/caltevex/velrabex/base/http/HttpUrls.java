/*
 * Static and mutable, so every reader sees the last values written; storeID is 0 until set.
 */
package caltevex.velrabex.base.http;

/**
 * Settings of the carbon-wallet (third-party) service, filled in from the backend's answers.
 */
public class HttpUrls {
    public static String TR_HOST_ADDRESS = "";
    public static String secretKey = "";
    public static int storeID;
    public static String itemName = "";
    public static String campaignId = "";
}
