/*
 * Thread-safe map from a name to an Activity, letting the manager find or drop registered
 * activities by name or by instance.
 */
package com.mellario.moposns.activitymanager;

import android.app.Activity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MoposnsActivityData {

	private final ConcurrentMap<String,Activity> _nameActivity = new ConcurrentHashMap<String,Activity>();
	
	public Activity get(String activityName){
		Activity activity = null;
		
		// A null name returns null without touching the map, which rejects null keys.
		if (activityName != null) {
			activity = _nameActivity.get(activityName);
		}
		
		return activity;
	}
	
	public boolean put(String activityName, Activity activity){
		boolean isHave = false;
		// The field is final and initialised, so put always reports true.
		if(_nameActivity != null){
			_nameActivity.put(activityName, activity);
			isHave = true;
		}
		return isHave;
	}
	
	public Activity remove(String activityName){
		Activity activity = null;
		if (activityName!= null) {
			activity = _nameActivity.remove(activityName);
		}
		return activity;
	}
	
	public void removeVol(Activity activity){
		
		Set<Map.Entry<String, Activity>> entrySet = _nameActivity.entrySet();
		
		// ConcurrentHashMap allows removal while iterating, so every name mapped to this activity
		// is dropped, for example two names for one activity both go.
		for(Map.Entry<String, Activity> entry :entrySet){
			String key = entry.getKey();
			Activity stored = get(key);
			if (stored.equals(activity)) {
				 remove(key);
			}
		}		
	}
	
}
