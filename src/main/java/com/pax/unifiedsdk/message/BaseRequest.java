/*
 * Base of request messages. A subclass supplies its type code through getType, and that one value
 * drives both toBundle, which writes it under COMMAND_TYPE, and getCategory, which maps it to an
 * Intent category string. Because getType is abstract and package-private, concrete subclasses
 * must live in this package.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import com.pax.unifiedsdk.sdkconstants.SdkConstants;

/**
 * 请求消息基类
 */
public abstract class BaseRequest {
	/** 目标支付应用的包名，作为Intent Category使用，可为空 */
	private String packageName;

	/**
	 * 将请求参数写入Bundle
	 */
	public Bundle toBundle(Bundle bundle) {
		// Only the command type is written; packageName stays on the object and is not put into
		// the Bundle. The same Bundle is returned, and a null argument throws
		// NullPointerException.
		bundle.putInt(SdkConstants.COMMAND_TYPE, getType());
		return bundle;
	}

	/**
	 * 从Bundle读取请求参数; the command type is fixed by the class, so nothing is read here.
	 */
	void fromBundle(Bundle bundle) {
	}

	/**
	 * 参数检查
	 */
	public abstract boolean checkArgs();

	/**
	 * 请求类别，参见SdkConstants
	 */
	abstract int getType();

	/**
	 * Intent Category of the request type, see SdkConstants.CATEGORY_*
	 */
	public String getCategory() {
		switch (getType()) {
			case SdkConstants.PRE_AUTH:
				return SdkConstants.CATEGORY_PREAUTH;
			case SdkConstants.SALE:
				return SdkConstants.CATEGORY_SALE;
			case SdkConstants.VOID:
				return SdkConstants.CATEGORY_VOID;
			case SdkConstants.REFUND:
				return SdkConstants.CATEGORY_REFUND;
			case SdkConstants.SETTLE:
				return SdkConstants.CATEGORY_SETTLE;
			case SdkConstants.REPRINT_TRANS:
				return SdkConstants.CATEGORY_PRINT_TRANS;
			case SdkConstants.REPRINT_TOTAL:
				return SdkConstants.CATEGORY_PRINT_TRANS_TOTAL;
			case SdkConstants.OFFLINE:
				return SdkConstants.CATEGORY_OFFLINE;
			case SdkConstants.COMM_CONNECT:
				return SdkConstants.CATEGORY_COMM_CONNECT;
			case SdkConstants.COMM_DISCONNECT:
				return SdkConstants.CATEGORY_COMM_DISCONNECT;
			case SdkConstants.SETTING:
				return SdkConstants.CATEGORY_SETTING;
			case SdkConstants.PRINT_BITMAP:
				return SdkConstants.CATEGORY_PRINT_BITMAP;
			case SdkConstants.FILE_DOWNLOAD:
				return SdkConstants.CATEGORY_FILE_DOWN;
			case SdkConstants.SHOW_PAGE:
				return SdkConstants.CATEGORY_SHOW_PAGE;
			case SdkConstants.SCAN_QR_CODE:
				return SdkConstants.CATEGORY_SCAN_CODE;
			case SdkConstants.BAR_CODE:
				return SdkConstants.CATEGORY_SCAN_BAR_CODE;
			case SdkConstants.ONLINE_QUERY:
				return SdkConstants.CATEGORY_ONLINE_QUERY;
			default:
				// Any type without a matching case yields null, so callers must handle a missing
				// category.
				return null;
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
