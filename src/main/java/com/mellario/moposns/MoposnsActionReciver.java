/*
 * Keeps network state current: after init registers this receiver, each connectivity broadcast
 * looks up the IHttpUtil feature and, when that object is also a NetworkStateMonitor, asks it to
 * re-read the state.
 */
package com.mellario.moposns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mellario.moposns.api.IHttpUtil;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.util.FeatureRegistryHolder;

/**
 * 网络变化时通过 IHttpUtil 特性刷新网络状态
 */
public class MoposnsActionReciver extends BroadcastReceiver {

	public void init(Context context) {
		// Nothing is delivered until init runs, and the receiver is tied to the context given
		// here.
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		IFeatureRegistry registry = FeatureRegistryHolder.getFeatureRegisry();
		// A missing registry or an unregistered feature leaves httpUtil null, and the instanceof
		// check below then does nothing.
		IHttpUtil httpUtil = registry == null ? null : registry.<IHttpUtil>queryFeature(IHttpUtil.class);
		if (httpUtil instanceof NetworkStateMonitor) {
			((NetworkStateMonitor) httpUtil).refreshNetworkState(context);
		}
	}
}
