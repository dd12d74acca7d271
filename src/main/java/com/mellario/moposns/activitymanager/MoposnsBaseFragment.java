/*
 * Base fragment that reports its host activity's lifecycle to the singleton manager. The view
 * creation step registers the activity under this fragment's class name. Pause and resume toggle
 * the background notification, and destroy unregisters the activity. Each resume broadcasts which
 * fragment class is now on top.
 */
package com.mellario.moposns.activitymanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.plugin.api.fragment.PluginFragment;

public class MoposnsBaseFragment extends PluginFragment {
	
	static final String TOP_FRAGMENT_CHANGE_ACTION = "com.mellario.moposns.topframgnetchanged";
	static final String KEY_TOP_FRAGMENT = "topFragment";

	/**
	 * 通知Fragment顶层发生改变.
	 */
	private void notifyTopFragmentChanged() {
		
		Intent intent = new Intent(TOP_FRAGMENT_CHANGE_ACTION);
		// Receivers get the fragment's canonical class name under KEY_TOP_FRAGMENT.
		intent.putExtra(KEY_TOP_FRAGMENT, getClass().getCanonicalName());
		getActivity().sendBroadcast(intent);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MoposnsActivityManager activityManager = MoposnsActivityManager.getInstance();
		
		// Runs the hook registered with setOnCreateCallback, if any, each time such a fragment is
		// created.
		if (activityManager.getOnCreateCallback() != null) {
			
			activityManager.getOnCreateCallback().callback();
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The key is the fragment's class but the value is the host activity, so several fragments
		// can map to one activity; removeActivity drops all of them.
		MoposnsActivityManager.getInstance().addActivityAndNameToManager(this.getClass().getCanonicalName(),this.getActivity());

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		MoposnsActivityManager.getInstance().removeActivity(this.getActivity());
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		MoposnsActivityManager.getInstance().pauseActivity(this.getActivity());
		
		super.onPause();
	}

	@Override
	public void onResume() {
		// Cleared isCreatePause here lets the next pause enter the background; the broadcast
		// follows the notification being cancelled.
		MoposnsActivityManager.getInstance().resumeActivity(this.getActivity());
		
		//通知Fragment顶层发生改变.
		notifyTopFragmentChanged();
		
		super.onResume();
	}
}
