/*
 * Keeps up to 50 error records as JSON objects in memory. Each time the list changes, it writes
 * the whole list into a byte cache under a single key. The constructor reloads that list,
 * replayErrorData pushes every record into a data-point sink, and clearLogs empties both memory
 * and cache. Each instance reads the cache only once, so it does not see changes made later
 * through another instance.
 */
package com.mellario.moposns.datapoint.errorlog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.mellario.appstore.acache.ByteCache;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.util.CacheUtils;

import java.util.ArrayList;
import java.util.List;

public class LogReporter {
	
	private final List<JSONObject> pendingLogs;
	private final ByteCache cache;
	
	
	public LogReporter(Context context){
	    this.pendingLogs = new ArrayList<JSONObject>();
	    this.cache = new ByteCache(2);
	    // The cache lives under the package cache root in queuecache/errorlog, which is separate
	    // from the two queue-worker persistence folders.
	    cache.setCacheFolder(context, CacheUtils.getPkgCacheRoot(), "queuecache/errorlog");
	    loadFromCache();
	}
	
	private void saveToCache() {
	    // The whole list is serialized on every save. An empty list still produces non-empty array
	    // text, so clearing overwrites the stored data.
	    String jsonString = JSON.toJSONString(pendingLogs);
        if (!TextUtils.isEmpty(jsonString)) {
            cache.put("_ERRORPOINT_LOG", jsonString.getBytes());
        }else{
            Log.i("DEBUG", "saveToCache failed:"+pendingLogs.size());
        }
    }
	
	private void loadFromCache() {
        if (cache != null) {
            try {
                // Any failure here lands in the catch block, including a missing entry, unreadable
                // bytes or text that is not a JSON array.
                byte[] cacheBytes = cache.get("_ERRORPOINT_LOG").getData();
                if (cacheBytes != null && cacheBytes.length > 0) {
                    String cacheJsonString = new String(cacheBytes);
                    List<JSONObject> lst = JSON.parseObject(cacheJsonString, new TypeReference<List<JSONObject>>(){});
                    if (lst != null && lst.size()>0) {
                        pendingLogs.addAll(lst);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The list is still empty when a load fails, so this replaces the unusable cached
                // data with an empty array.
                saveToCache();
            }
        }
    }
	
	
	/**
	 * 上传成功后清除log
	 * 
	 */
	public void clearLogs() {
        this.pendingLogs.clear();
        saveToCache();
    }

    public  void replayErrorData(IDataPointSupport dataPointSuport){
	    // Entries stay in the list after replay, so building another reporter before clearLogs
	    // replays them again.
	    if (pendingLogs.size()>0) {
	        for(JSONObject _log : pendingLogs) {
	            dataPointSuport.appendErrorData(_log);
	        }
	    }
	}
	
	
	public void addErrorLog(LogEntry log){
	    if (log !=null ) {
	        // Once 50 records are held, new ones are dropped with a log line; older ones are never
	        // evicted.
	        if(pendingLogs.size()<50) {
	            // toJson takes a snapshot, so setter calls made on the entry after it is added do
	            // not change the stored record.
	            pendingLogs.add(log.toJson());
	            saveToCache();
	        }else {
	            Log.e("ERROR", "addErrorLog,ignore:"+log.toJson().toString());
	        }
	    }
	}
	
}
