/*
 * Collects the SDK's shared constants. These are the bundle keys for common request fields, the
 * intent action, request code and per-command categories used to start the payment activity, and
 * the SDK version value. They also include the integer type codes that message classes return from
 * getType.
 */
package com.pax.unifiedsdk.sdkconstants;

/**
 * SDK相关常量定义
 *
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class SdkConstants
{
    /* BaseRequest Bundle参数的统一类型定义 */
	
	/**
	 * SDK版本号(整型)
	 */
	public static final String SDK_VERSION = "sdk_version";
	/**
	 * SDK使用者包名(String)
	 */
	public static final String APP_PACKAGE = "app_package";
	/**
	 * SDK使用者ID(String)
	 */
	public static final String APP_ID = "app_id";
	/**
	 * 请求类别(整型)
	 */
	public static final String COMMAND_TYPE = "command_type";

	/* Intent 相关常量 */ 
	
	/**
	 * 起始Activity的Request Code
	 */
	public static final int REQUEST_CODE = 100;
	/**
	 * 起始Activity的Intent Action
	 */
	public static final String ACTION = "android.pax.payment.entry";
	
	/**
	 * 其它Intent Category用途参见Category_*
	 */
	//预授权
	public static final String CATEGORY_PREAUTH = "android.pax.payment.preAuth";
	//消费撤销
	public static final String CATEGORY_VOID = "android.pax.payment.void";
	//消费
	public static final String CATEGORY_SALE = "android.pax.payment.sale";
	//退货
	public static final String CATEGORY_REFUND = "android.pax.payment.refund";
	//结算
	public static final String CATEGORY_SETTLE = "android.pax.payment.settle";
	//脱机上送
	public static final String CATEGORY_OFFLINE = "android.pax.payment.offline";
	//打印交易
	public static final String CATEGORY_PRINT_TRANS = "android.pax.payment.printTrans";
	//打印总计
	public static final String CATEGORY_PRINT_TRANS_TOTAL = "android.pax.payment.printTransTotal";
	//参数设置
	public static final String CATEGORY_SETTING = "android.pax.payment.setting";
	//建立连接
	public static final String CATEGORY_COMM_CONNECT = "android.pax.payment.comConnect";
	//断开连接
	public static final String CATEGORY_COMM_DISCONNECT = "android.pax.payment.comDisconnect";
	//打印bitmap
	public static final String CATEGORY_PRINT_BITMAP = "android.pax.payment.printBitmap";
	//文件下载
	public static final String CATEGORY_FILE_DOWN = "android.pax.payment.fileDownload";
	//页面跳转
	public static final String CATEGORY_SHOW_PAGE = "android.pax.payment.showPage";
	//扫码
	public static final String CATEGORY_SCAN_CODE = "android.pax.payment.scanCode";
	//扫条形码
	public static final String CATEGORY_SCAN_BAR_CODE = "android.pax.payment.scanBarCode";
	//在线查询
	public static final String CATEGORY_ONLINE_QUERY ="android.pax.payment.onlineQuery";

	//SDK version值
	public static final int SDK_VERSION_VALUE = 1;
	
	/**
	 * 请求类型编号
 	 */
	public static final int PRE_AUTH = 1;
	// Type codes run consecutively from 1 to 17 with no gaps or repeats. Each message class
	// returns one from getType. For example, SettleMsg returns SETTLE, which is 5.
	public static final int SALE = 2;
	public static final int VOID = 3;
	public static final int REFUND = 4;
	// Returned by both SettleMsg.Request and SettleMsg.Response.
	public static final int SETTLE = 5;
	public static final int REPRINT_TRANS = 6;
	public static final int REPRINT_TOTAL = 7;
	public static final int OFFLINE = 8;
	public static final int COMM_CONNECT = 9;
	public static final int COMM_DISCONNECT = 10;
	// Returned by both SettingMsg.Request and SettingMsg.Response.
	public static final int SETTING = 11;
	public static final int PRINT_BITMAP = 12;
	public static final int FILE_DOWNLOAD = 13;
	// Returned by both ShowPageMsg.Request and ShowPageMsg.Response.
	public static final int SHOW_PAGE = 14;
	public static final int SCAN_QR_CODE = 15;
	public static final int BAR_CODE = 16;
	// Highest code defined. A further command would take 18 to keep every value distinct.
	public static final int ONLINE_QUERY = 17;
}
