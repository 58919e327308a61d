/*
 * Each nested Response constructor that takes a Bundle calls fromBundle, which fills rspCode.
 * getRspMsg turns that code into text through SdkRspCode.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import com.pax.unifiedsdk.sdkconstants.SdkRspCode;

/**
 * 响应消息基类
 */
public abstract class BaseResponse {
	/** 返回码，参见SdkRspCode */
	private int rspCode;

	/**
	 * 从Bundle读取响应参数
	 */
	void fromBundle(Bundle bundle) {
		// Only the response code is read; other keys in the Bundle are ignored here.
		rspCode = BundleReader.getInt(bundle, "response_code");
	}

	/**
	 * 响应类别，参见SdkConstants
	 */
	protected abstract int getType();

	/**
	 * 参数检查
	 */
	protected abstract boolean checkArgs();

	public int getRspCode() {
		return rspCode;
	}

	/**
	 * 返回码对应的描述信息
	 */
	public String getRspMsg() {
		return SdkRspCode.getMessage(rspCode);
	}
}
