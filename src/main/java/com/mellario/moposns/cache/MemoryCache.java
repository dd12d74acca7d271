/*
 * Keeps objects in a ConcurrentHashMap for the life of this instance; nothing is written to disk.
 */
package com.mellario.moposns.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MemoryCache {
	private final ConcurrentMap<String, Object> map = new ConcurrentHashMap<String, Object>();

	public Object get(String key) {
		// ConcurrentHashMap rejects null keys, so a null key returns null here instead of
		// throwing.
		return key != null ? map.get(key) : null;
	}

	public boolean put(String key,Object value){
		boolean result = true;
		if(map!=null){
			// A null key or value would throw NullPointerException; GlobalShareDataImpl.putValue
			// screens both out first.
			map.put(key, value);
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	public void remove(String key){
	    if(map!=null){
	        map.remove(key);
	    }
	}
}
