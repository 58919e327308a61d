/*
 * Defines the request and response for the show-page command. The request adds a serializable page
 * description holding a string map, a page name and a timeout. toBundle writes these after the
 * base fields under three fixed keys, and fromBundle reads them back under the same keys, so both
 * sides must use identical key names. The response adds nothing to its base class, and neither
 * class ever rejects its arguments.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import com.pax.unifiedsdk.sdkconstants.SdkConstants;

import java.io.Serializable;
import java.util.Map;

/**
 * 消息定义类，包含请求和响应
 */
public final class ShowPageMsg {
	private ShowPageMsg() {
	}
	
    /**
     * 展示页面请求类
     */
    public static class Request extends BaseRequest {
		/** 要显示的页面信息 */
		PageInfo pageInfo = new PageInfo();
		/** 类型是 string */
		String pageName;
		/** 类型是 int */
		int timeout;
    	public Request() {
		}
    	
    	/**
    	 * Field initializers run before this body, so the default PageInfo created above is
    	 * replaced by whatever fromBundle reads.
    	 */
    	Request(Bundle bundle) {
    		fromBundle(bundle);
    	}
    	
    	@Override
		public Bundle toBundle(Bundle bundle) {
			// Base fields go in first, then the three page fields; the same bundle instance is
			// returned for chaining.
			super.toBundle(bundle);
		    bundle.putSerializable("request_page",pageInfo);
    		bundle.putString("request_page_name", pageName);
    		bundle.putInt("request_page_timeout", timeout);
			return bundle;
		}

    	@Override
		void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			// Bundle.getSerializable returns null when the key is absent, so a bundle without
			// "request_page" leaves pageInfo null rather than holding the default empty PageInfo.
			pageInfo = (PageInfo) bundle.getSerializable("request_page");
			pageName = BundleReader.getString(bundle,"request_page_name");
			timeout = BundleReader.getInt(bundle, "request_page_timeout");
		}
    	
		/**
		 * Implements Serializable so it can be stored with putSerializable; it carries the
		 * key/value map along, and a fresh instance has a null map until setPageInfoMap is called.
		 */
		public static class PageInfo implements Serializable{
			private Map<String, String> pageInfoMap;

			public Map<String, String> getPageInfoMap() {
				return pageInfoMap;
			}
			public void setPageInfoMap(Map<String, String> pageInfoMap) {
				this.pageInfoMap = pageInfoMap;
			}
		}

		public PageInfo getPageInfo() {
			return pageInfo;
		}

		public void setPageInfo(PageInfo pageInfo) {
			this.pageInfo = pageInfo;
		}

		public String getPageName() {
			return pageName;
		}

		public void setPageName(String pageName) {
			this.pageName = pageName;
		}

		public int getTimeout() {
			return timeout;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}

		@Override
		public boolean checkArgs() {
			// 无需参数检查
			// 返回true，即合法有效
			return true;
		}

    	@Override
    	int getType() {
    		return SdkConstants.SHOW_PAGE;
    	}

    }

    /** 展示页面响应类 */
	public static class Response extends BaseResponse {
		public Response() {
		}
		
		public Response(Bundle bundle) {
		    fromBundle(bundle);
		}
		
		@Override
		protected int getType() {
			return SdkConstants.SHOW_PAGE;
		}

		@Override
		protected boolean checkArgs() {
			//无需检查
			return true;
		}
    }
	
}
