/*
 * Shows and removes the app's ongoing background notification by binding to BackToFrontService.
 * entryBackground binds with a FOREGROUND-action intent carrying the bitmap, and when the
 * connection arrives, conn passes that intent to realStartService, which posts the notification.
 * backFroground unbinds and cancels notification 1002. The isCancle and bound flags are shared by
 * these methods and the connection callbacks, so a return to the foreground before the service
 * connects still ends in an unbind.
 */
package com.mellario.moposns.activitymanager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

public class BackRunNotification {
	
	/**
	 * Last activity passed to entryBackground; backFroground clears it so the next background
	 * entry binds again.
	 */
	private Activity _activity = null;
	private Context _context;
	private Bitmap _bitmap;
	private Intent intent;
	/**
	 * True means a connection that arrives should be released at once instead of used.
	 */
	private boolean isCancle = true;
	private boolean bound;
	
	public BackRunNotification(Context context, Bitmap bitmap) {
		_context = context;
		_bitmap = bitmap;
	}

	/**
	 * 尝试启动BackToFrontService服务
	 */
	private void bindService(String className) {
		intent = null;
		intent = new Intent(_context, BackToFrontService.class)
				.setAction(BackToFrontService.MOPOSNS_ACTION_FOREGROUND).putExtra("bitmap", _bitmap);
		// Cleared before binding so the coming onServiceConnected uses the service.
		isCancle = false;
		_context.bindService(intent, conn, Context.BIND_AUTO_CREATE);

	}

	private void unBind() {
		// If bound is still false the connection is pending, so isCancle stays true and
		// onServiceConnected unbinds when it arrives.
		isCancle = true;
		if (bound) {
			_context.unbindService(conn);
			bound = false;
			isCancle = false;
		}
	}

	/*
	 * 
	 * 当从后台切到前台时调用此方面
	 */
	public void backFroground() {
		_activity = null;
		try {
			unBind();
		} catch (Exception e) {
		}
		NotificationManager mNotification = (NotificationManager) _context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification.cancel(1002);
	}

	/**
	 * 当切换到后台时调用此方法
	 * 
	 * @param activity
	 */
	public void entryBackground(Activity activity) {
		boolean sameActivity = _activity != null && _activity == activity;

		if (!sameActivity) {
			_activity = activity;
			bindService(activity.getClass().getCanonicalName());
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BackToFrontService backToFrontService = null;
			try {
				if(isCancle){
					_context.unbindService(conn);
					bound = false;
				}
				else{
					backToFrontService = ((BackToFrontService.LocalBinder) (service)).getService();
					// Hands over the intent built in bindService, so the service sees the
					// FOREGROUND action and the bitmap extra.
					backToFrontService.realStartService(intent);
					bound = true;
				}				
			} catch (Exception e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {			
			bound = false;
			isCancle = false;
		}

	};

}
