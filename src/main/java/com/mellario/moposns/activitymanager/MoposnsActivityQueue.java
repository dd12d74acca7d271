/*
 * Ordered list of live activities, the most recently added at the end, which is treated as the
 * top.
 */
package com.mellario.moposns.activitymanager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MoposnsActivityQueue {

	private final List<Activity> _activityList = new ArrayList<Activity>();

	public void addActivityToQueue(Activity activity) {
		// Removing first keeps each activity once and moves a re-added one to the top.
		_activityList.remove(activity);
        _activityList.add(_activityList.size(), activity);
	}
	
	public List<Activity> getActivityList() {
		return _activityList;
	}
	
	public Activity getSecondTopActivity() {
		Activity activity = null;
		
		if (_activityList.size() > 1) {
			activity = _activityList.get(_activityList.size() - 2);
		}
		
		return activity;
	}
	
	public Activity getTopActivity() {
		// The list must be non-empty; get(-1) throws otherwise.
		return _activityList.get(_activityList.size() - 1);
	}

	public void removeActivityFromeQueue(Activity activity) {
		_activityList.remove(activity);
	}
	
	
}
