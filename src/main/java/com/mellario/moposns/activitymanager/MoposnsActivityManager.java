/*
 * Lazily created singleton that tracks the app's activities in an ordered queue and a name map,
 * and drives the background notification. init must run first, since it creates the
 * BackRunNotification used by pauseActivity, resumeActivity and destoryActivity. isCreatePause is
 * set on each registration and cleared on each resume, so a pause following a fresh registration
 * is not treated as entering the background. A resume of the activity last paused into the
 * background records a data point before the notification is cancelled.
 */
package com.mellario.moposns.activitymanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.mellario.moposns.activitymanager.datapoint.manager.DataPointManager;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IGlobalShareData;

import java.util.ArrayList;
import java.util.List;

public class MoposnsActivityManager {

	private static MoposnsActivityManager instance = null;

	private final MoposnsActivityQueue _activityQueue = new MoposnsActivityQueue();
	
	private final MoposnsActivityData _activityDataMap = new MoposnsActivityData();

	private Activity _activityTmp;

	private boolean isCreatePause= true;
	
	private boolean isInited = false;
	
	private DataPointManager _dataPointManager;
	
	private BackRunNotification backRunNotify;
	
	private OnCreateCallback onCreateCallback = null;
	

	private MoposnsActivityManager() {

	}

	/**
	 * Created inside a lock on the class, checked again there so two threads cannot both create
	 * it.
	 */
	public static MoposnsActivityManager getInstance() {
		if (null == instance) {
			synchronized (MoposnsActivityManager.class) {
				if (null == instance) {
					instance = new MoposnsActivityManager();
				}
			}
		}
		return instance;
	}

	private void removeActivityFromMapByActivity(Activity activity) {

		_activityDataMap.removeVol(activity);
		
	}

	
	/**
	 * 在onCreateView中执行
	 */
	public void addActivityAndNameToManager(String activityName,Activity activity) {
		_activityDataMap.put(activityName, activity);
		_activityQueue.addActivityToQueue(activity);
		isCreatePause = true;
	}
	public void destoryActivity(){
		backRunNotify.backFroground();
	}
	
	public void destoryActivity(Activity activity){
		// Delegates to destoryActivity(), which unbinds and cancels notification 1002.
		destoryActivity();
	}
	
	public void finish(Activity activity) {
		if (activity != null) {
			try {
				_activityQueue.removeActivityFromeQueue(activity);
				removeActivityFromMapByActivity(activity);
				activity.finish();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 通过Activity Name找到该Activity，并且结束
	 * 
	 * @param activityName
	 */
	public void finish(String activityName) {

		// Removes only this name from the map, unlike finish(Activity), which removes every name
		// mapped to the activity.
		Activity activity = _activityDataMap.get(activityName);

		if (activity != null) {
			try {
				_activityQueue.removeActivityFromeQueue(activity);
				_activityDataMap.remove(activityName);
				activity.finish();
			} catch (Exception e) {
				
			}
		}
	}

	public void finishAll() {
		try {
			List<Activity> activities = _activityQueue.getActivityList();
			// finish removes each activity from the queue, so iterating over a copy avoids
			// modifying the list being walked.
			ArrayList<Activity> arrayList = new ArrayList<Activity>();
			arrayList.addAll(activities);
			
			for (Activity activity : arrayList) {
				finish(activity);
			}
			arrayList.clear();
		} catch (Exception e) {
		}		
	}

	public ArrayList<Activity> getActivityList(){
		// A copy, so callers cannot change the queue.
		return new ArrayList<Activity>(_activityQueue.getActivityList());
	}
	
	public OnCreateCallback getOnCreateCallback() {
		return onCreateCallback;
	}
	
	public Activity getSecondTopActivity() {
		return _activityQueue.getSecondTopActivity();
	}
	
	public Activity getTopActivity() {
		return _activityQueue.getTopActivity();
	}
	
	public MoposnsActivityManager init(Context context, Bitmap bitmap, IDataPointSupport iDataPointSupport, IGlobalShareData globalShareData){
		// Only the first call has effect; later arguments are ignored and this is returned for
		// chaining.
		if(!isInited){
			isInited = true;
			backRunNotify = new BackRunNotification(context, bitmap);
			_dataPointManager = new DataPointManager(iDataPointSupport, globalShareData);
		}
		return this;
	}

	public boolean isInited() {
		return isInited;
	}
	
	public void pauseActivity(Activity activity) {
		if (activity != null && !isCreatePause) {
			// Remembered so resumeActivity can tell that this same activity came back from the
			// background.
			_activityTmp = activity;
			backRunNotify.entryBackground(activity);
		}
	}
	
	public void removeActivity(Activity activity) {
		if (activity != null) {
			_activityQueue.removeActivityFromeQueue(activity);
			removeActivityFromMapByActivity(activity);
		}
	}
	
	public void resumeActivity(Activity activity) {
		if (_activityTmp != null && _activityTmp.equals(activity)) {
			//在激活客户端的时候，做一次提交操作
			_dataPointManager.addClientOperationPoint(5, 2, null, null);	
		}
		isCreatePause = false;
		backRunNotify.backFroground();
	}

	public void setOnCreateCallback(OnCreateCallback onCreateCallback) {
		this.onCreateCallback = onCreateCallback;
	}
}
