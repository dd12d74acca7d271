/*
 * Forwards each received broadcast intent to a static IGetReceiverAction set through
 * setReceiverAction. Until it is set, or after it is set to null, broadcasts are only logged.
 */
package com.mellario.moposns.receives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellario.moposns.api.IGetReceiverAction;

public class DeviceReceiver extends BroadcastReceiver {
	private static IGetReceiverAction receiverAction=null;
	
	public static void setReceiverAction(IGetReceiverAction action) {
		receiverAction=action;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("DEBUG", "DeviceReceiver :" + intent.getAction());
		if(receiverAction!=null){
			receiverAction.notifyResult(intent);
		}
	}
}
