/*
 * Same lifecycle reporting as MoposnsBaseFragment for singleton plugin fragments, but the manager
 * is obtained from the feature registry. Destroy also unbinds the service and cancels the
 * background notification.
 */
package com.mellario.moposns.activitymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.plugin.api.fragment.SingletonPluginFragment;
import com.mellario.plugin.api.util.FeatureRegistryHolder;

public class MoposnsBaseSingleFragment extends SingletonPluginFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		MoposnsActivityManager mam = FeatureRegistryHolder.getFeatureRegisry().queryFeature(MoposnsActivityManager.class);
		mam.addActivityAndNameToManager(this.getClass().getCanonicalName(),this.getActivity());
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		MoposnsActivityManager mam = FeatureRegistryHolder.getFeatureRegisry().queryFeature(MoposnsActivityManager.class);
		mam.removeActivity(this.getActivity());
		// Called after removeActivity; it unbinds and cancels notification 1002.
		mam.destoryActivity(this.getActivity());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		((MoposnsActivityManager) FeatureRegistryHolder.getFeatureRegisry().queryFeature(MoposnsActivityManager.class)).pauseActivity(this.getActivity());		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		((MoposnsActivityManager) FeatureRegistryHolder.getFeatureRegisry().queryFeature(MoposnsActivityManager.class)).resumeActivity(this.getActivity());
		super.onResume();
	}
	
}
