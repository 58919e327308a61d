/*
 * Non-instantiable holder. Its nested Response takes rspCode from a Bundle through the base
 * fromBundle, reports COMM_DISCONNECT as its type, and checkArgs always returns true.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import com.pax.unifiedsdk.sdkconstants.SdkConstants;

/**
 * 消息定义类，包含响应
 */
public final class CommDisconnectMsg {
	private CommDisconnectMsg() {
	}

    /** 断开连接响应类 */
	public static class Response extends BaseResponse {
		public Response() {
		}

		public Response(Bundle bundle) {
		    fromBundle(bundle);
		}

		@Override
		protected int getType() {
			return SdkConstants.COMM_DISCONNECT;
		}

		@Override
		protected boolean checkArgs() {
			//无需检查
			return true;
		}
    }

}
