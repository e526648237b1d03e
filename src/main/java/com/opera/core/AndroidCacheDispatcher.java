/*
 * Looks up native caches by name and forwards value updates for a handle to native code.
 */
package com.opera.core;

public class AndroidCacheDispatcher {

	public static AndroidCache findCache(String cacheName) {
		AndroidCache ret = null;
		int cacheHandle = findCacheNative(cacheName);
		// A negative handle means no cache has that name, and null is returned. Zero counts as a
		// valid handle.
		if (cacheHandle >= 0) { 
			ret = new AndroidCache(cacheHandle);
		}
		return ret;
	}

	public static native int updateValueNative(int cacheHandle,
												String key, 
												String Val);
	public static native int updateValueNative(int cacheHandle,
												String key, 
												int Val);
	public static native int updateValueNative(int cacheHandle,
												String key, 
												double Val);

	private static native int findCacheNative(String cacheName);
}
