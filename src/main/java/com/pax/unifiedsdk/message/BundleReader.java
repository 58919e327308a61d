/*
 * Package-private static wrappers over Bundle getters that fix the defaults in one place. A null
 * bundle throws NullPointerException.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Bundle参数读取; an absent key reads as 0 or null.
 */
final class BundleReader {
	private BundleReader() {
	}

	static int getInt(Bundle bundle, String key) {
		return bundle.getInt(key, 0);
	}

	static long getLong(Bundle bundle, String key) {
		return bundle.getLong(key, 0L);
	}

	static String getString(Bundle bundle, String key) {
		return bundle.getString(key);
	}
}
