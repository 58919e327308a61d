/*
 * Holds one BaseRequest and passes both bundle writing and argument checking straight through to
 * it, adding no behaviour of its own.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * 请求消息的包装
 */
public final class RequestDelegate {
	private BaseRequest request;

	private RequestDelegate(BaseRequest request) {
		this.request = request;
	}

	private Bundle toBundle(Bundle bundle) {
		return request.toBundle(bundle);
	}
	
	private boolean checkArgs() {
		return request.checkArgs();
	}
}
