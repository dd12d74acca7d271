/*
 * Puts an in-memory map and two disk-backed ObjectCache stores behind one key space. One store
 * uses a null base directory; the other sits under the app's internal files directory. Reads fall
 * through memory, then the card store, then the app-folder store. Writes go only to the store the
 * caller picks, and remove drops a key from all three.
 */
package com.mellario.moposns.cache;

import android.content.Context;
import android.util.Log;

import com.mellario.moposns.api.IGlobalShareData;
import com.mellario.moposns.api.util.AppUtils;

public final class GlobalShareDataImpl implements IGlobalShareData {
    private ObjectCache appFolderCache = null;
    private ObjectCache tCardCache = null;
    private MemoryCache memoryCache = null;

    public GlobalShareDataImpl(Context ctx) {
        String appFolderName = null;
        String tCardFolderName = null;
        // With a null context no cache is created and all three fields stay null.
        if (ctx != null) {
            appFolderName = resolvePath(ctx, "PPPPP/appCache");
            tCardFolderName = resolvePath(ctx, "mythroad/PPPPP/dataCache");
            Log.i("DEBUG", "folder1:" + appFolderName + ",folder2:" + tCardFolderName);
            tCardCache = new ObjectCache(ctx, null, tCardFolderName, 64);
            appFolderCache = new ObjectCache(ctx, ctx.getApplicationContext().getFilesDir(), appFolderName, 64);
            memoryCache = new MemoryCache();
        } else {
            Log.e("ERROR", "GlobalShareDataImpl context is null ");
        }
    }

    private String resolvePath(Context ctx, String folderName) {
        // Under 冒泡网游, "PPPPP/appCache" with package a.b becomes "a.b/appCache". Under any other
        // type the segment is dropped, giving "appCache" and "mythroad/dataCache".
        return AppUtils.AppType.冒泡网游 == AppUtils.getAppType() ? folderName.replace("PPPPP", ctx.getPackageName()) : folderName.replace("PPPPP/", "");
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValueFromMemeory(String key) {
        Object result = null;
        if (key == null) {
            Log.e("ERROR", "getValueFromMemeory key is null ");
        } else {
            // The first non-null hit wins, so a memory value shadows disk copies. The disk lookups
            // use getIfCached, which returns null for keys not stored.
            result = memoryCache.get(key);
            if (result == null) {
                result = tCardCache.getIfCached(key);
                if (result == null) {
                    result = appFolderCache.getIfCached(key);
                }
            }
        }
        return (T) result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValueFromCache(String key) {
        Object result = null;
        if (key == null) {
            Log.e("ERROR", "getValueFromCache key is null ");
        } else {
            // Skips the memory layer and reads the card store first, then the app folder.
            result = tCardCache.getValue(key);
            if (result == null) {
                result = appFolderCache.getValue(key);
            }
        }
        return (T) result;
    }

    @Override
    public <T> boolean putValue(String key, T value) {
        boolean result = false;
        // A null key or value is rejected with false; accepted values live only in memory and are
        // not persisted.
        if (key != null && value != null) {
            result = memoryCache.put(key, value);
        }
        return result;
    }

    @Override
    public <T> boolean putValueToCard(String key, T value) {
        // No null screening here; ObjectCache.putValue returns false for a null key or value.
        return tCardCache.putValue(key, value);
    }

    @Override
    public <T> boolean putValueToAppFolder(String key, T value) {
        return appFolderCache.putValue(key, value);
    }

    @Override
    public <T> void remove(String key) {
        memoryCache.remove(key);
        appFolderCache.remove(key);
        tCardCache.remove(key);
    }

    @Override
    public <T> void clearTCardCache() {
        this.tCardCache.clear();
    }

    @Override
    public <T> void clearAppFolderCache() {
        this.appFolderCache.clear();
    }
}
