package com.opera.stubs;

import com.opera.core.AndroidCacheDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's caches: named caches of key/values, kept in Engine.caches. */
@Implements(AndroidCacheDispatcher.class)
public class ShadowAndroidCacheDispatcher {
    private static final List<String> names = new ArrayList<String>();

    @Implementation protected static int findCacheNative(String cacheName) {
        synchronized (Engine.caches) {
            if (!Engine.caches.containsKey(cacheName))
                Engine.caches.put(cacheName, new HashMap<String, Object>());
            if (!names.contains(cacheName))
                names.add(cacheName);
            return names.indexOf(cacheName);
        }
    }

    private static int update(int cacheHandle, String key, Object val) {
        synchronized (Engine.caches) {
            String name = names.get(cacheHandle);
            Engine.caches.get(name).put(key, val);
            Engine.tell("updateValue", name, key, val);
            return 0;
        }
    }

    @Implementation protected static int updateValueNative(int cacheHandle, String key, String val) { return update(cacheHandle, key, val); }
    @Implementation protected static int updateValueNative(int cacheHandle, String key, int val) { return update(cacheHandle, key, val); }
    @Implementation protected static int updateValueNative(int cacheHandle, String key, double val) { return update(cacheHandle, key, val); }
}
