/*
 * Persists objects in a ByteCache as JSON bytes. putValue serializes with class names included,
 * and reads parse the stored bytes with JSON.parse. Every public method is synchronized on the
 * instance, so reads and writes on one ObjectCache do not interleave.
 */
package com.mellario.moposns.cache;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mellario.appstore.acache.ByteCache;

import java.io.File;

public class ObjectCache {
    private ByteCache cache = null;

    public ObjectCache(Context ctx, File baseDir, String subPath, int maxCount) {
        // The constructor passes maxCount straight to ByteCache and sets its folder from baseDir
        // and subPath.
        cache = new ByteCache(maxCount);
        cache.setCacheFolder(ctx, baseDir, subPath);
    }

    private Object deserialize(String key) {
        Object result = null;
        if (key != null) {
            byte[] byteResult = getRawData(key);
            if (byteResult != null) {
                // The value comes back from JSON.parse rather than as the exact object that was
                // stored.
                result = JSON.parse(byteResult);
            }
        }
        return result;
    }

    private byte[] getRawData(String key) {
        return cache != null ? cache.get(key).getData() : null;
    }

    public synchronized Object getValue(String key) {
        return deserialize(key);
    }

    public synchronized void clear() {
        if (cache != null) {
            cache.forcedCleanup();
        }
    }

    public synchronized boolean putValue(String key, Object value) {
        boolean result = true;
        if (cache != null && key != null && value != null) {
            // WriteClassName records each object's type name in the JSON; getBytes encodes with
            // the platform default charset.
            String jsonValue = JSON.toJSONString(value, SerializerFeature.WriteClassName);
            cache.put(key, jsonValue.getBytes());
        } else {
            result = false;
        }
        return result;
    }

    public synchronized Object getIfCached(String key) {
        // containsKey is checked first, so an absent key returns null without reading raw data.
        return key != null && cache != null && cache.containsKey(key) ? deserialize(key) : null;
    }

    public synchronized void remove(String key) {
        if (cache != null && key != null) {
            cache.removeAll(key);
        }
    }
}
