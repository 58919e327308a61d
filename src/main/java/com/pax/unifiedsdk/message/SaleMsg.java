package com.pax.unifiedsdk.message;

import android.os.Bundle;

import com.pax.unifiedsdk.sdkconstants.SdkConstants;

/**
 * 消息定义类，包含请求和响应
 */
public final class SaleMsg {
	private SaleMsg() {
	}

    /**
     * 消费请求类
     */
    public static class Request extends BaseRequest {
		/** 消费金额，单位分 */
		long amount;
    	public Request() {
		}

    	Request(Bundle bundle) {
    		fromBundle(bundle);
    	}

    	@Override
		public Bundle toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putLong("request_amount", amount);
			return bundle;
		}

    	@Override
		void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			amount = BundleReader.getLong(bundle, "request_amount");
		}

		public long getAmount() {
			return amount;
		}

		public void setAmount(long amount) {
			this.amount = amount;
		}

		@Override
		public boolean checkArgs() {
			// 金额必须大于0
			return amount > 0;
		}

    	@Override
    	int getType() {
    		return SdkConstants.SALE;
    	}

    }

    /** 消费响应类 */
	public static class Response extends BaseResponse {
		public Response() {
		}

		public Response(Bundle bundle) {
		    fromBundle(bundle);
		}

		@Override
		protected int getType() {
			return SdkConstants.SALE;
		}

		@Override
		protected boolean checkArgs() {
			//无需检查
			return true;
		}
    }

}
