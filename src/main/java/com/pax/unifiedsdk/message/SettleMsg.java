/*
 * Defines the request and response pair for the settle command. Both classes carry only their
 * base-class fields, report the SETTLE type code from getType, and never reject arguments, since
 * checkArgs always returns true.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import com.pax.unifiedsdk.sdkconstants.SdkConstants;

/**
 * 消息定义类，包含请求和响应
 */
public final class SettleMsg {
	private SettleMsg() {
	}
	
    /**
     * 结算请求类
     */
    public static class Request extends BaseRequest {
    	public Request() {
		}
    	
    	/**
    	 * Package-private, so only code in this package can rebuild a request from a received
    	 * bundle through the inherited fromBundle.
    	 */
    	Request(Bundle bundle) {
    		fromBundle(bundle);
    	}
    	    	
		@Override
		public boolean checkArgs() {
			// 无需参数检查
			// 返回true，即合法有效
			return true;
		}

    	@Override
    	int getType() {
    		return SdkConstants.SETTLE;
    	}

    }

    /** 结算响应类 */
	public static class Response extends BaseResponse {

		public Response() {
		}
		
		public Response(Bundle bundle) {
		    fromBundle(bundle);
		}
		
		@Override
		protected int getType() {
			return SdkConstants.SETTLE;
		}

		@Override
		protected boolean checkArgs() {
			//无需检查
			return true;
		}
    }
}
