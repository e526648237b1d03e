/*
 * Wraps a native cache handle so that values can be written by key through the dispatcher's native
 * methods; instances come from AndroidCacheDispatcher.findCache.
 */
package com.opera.core;

public class AndroidCache {
	private int cacheHandle;

	AndroidCache(int newCacheHandle){
		cacheHandle = newCacheHandle;
	}
	public final int updateValue(String key, String Val) {
		return AndroidCacheDispatcher.updateValueNative(cacheHandle, key, Val);
	}
	public final int updateValue(String key, int Val) {
		return AndroidCacheDispatcher.updateValueNative(cacheHandle, key, Val);
	}
}
