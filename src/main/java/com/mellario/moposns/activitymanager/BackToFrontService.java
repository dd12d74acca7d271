/*
 * Foreground service that posts an ongoing notification while the app is in the background.
 * Clients in the same process bind through LocalBinder and call realStartService directly; a start
 * command takes the same path. A FOREGROUND action builds a notification that relaunches the logo
 * activity and passes it to startForeground with id 1002. A BACKGROUND action removes it.
 * Destroying the service also removes the foreground notification.
 */
package com.mellario.moposns.activitymanager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

public class BackToFrontService extends Service{
	
	public static final String MOPOSNS_ACTION_FOREGROUND = "com.mellario.moposns.actions.FOREGROUND";
	public static final String MOPOSNS_ACTION_BACKGROUND = "com.mellario.moposns.actions.BACKGROUND";
	
	// Binder given to clients 
    private final IBinder mBinder = new LocalBinder();
	
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Returns this service object itself, which only works for callers in the same process;
    	 * BackRunNotification casts the binder to reach it.
    	 */
    	BackToFrontService getService() {
            // Return this instance so clients can call public methods
            return BackToFrontService.this;
        }
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		realStartService(intent);
		// 0 is START_STICKY_COMPATIBILITY.
		return 0;
	}

	
	public void realStartService(Intent intent){
		// Handle intent action from the notification
        final String action = intent.getAction();
        if (MOPOSNS_ACTION_FOREGROUND.equals(action)) {
			Intent notificationIntent = new Intent();
        	// Target is named by class string, with MAIN/LAUNCHER and a fromNotification extra so
        	// the launched activity can tell where it came from.
        	notificationIntent.setClassName(getApplicationContext(), "com.mellario.moposns.MoposnsLogoActivity");
        	notificationIntent.setAction(Intent.ACTION_MAIN);
        	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        	notificationIntent.putExtra("fromNotification", true);
        	final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        			notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        	// getIdentifier returns 0 when the resource is absent; appName then stays null and the
        	// fixed default title below is used.
        	int id = getApplicationContext().getResources().getIdentifier("notify_app_name", "string", getPackageName());
        	
        	String appName = null;
        	if (id != 0) {
				appName = getApplicationContext().getResources().getString(id);
			}
        	
        	String sAppName = TextUtils.isEmpty(appName) ? "冒泡社区" : appName;
        	
        	id = getApplicationContext().getResources().getIdentifier("notify_pic_sns", "drawable", getPackageName());
        	// Same lookup for the icon, falling back to the platform default app icon.
        	if(id == 0) {
        		id = android.R.drawable.sym_def_app_icon;
        	}
        	
        	final Notification notification = new Notification(id, null, System.currentTimeMillis());
        	notification.setLatestEventInfo(this, sAppName, "点我返回", contentIntent);
        	
			// contentView is filled by setLatestEventInfo; the icon view, found through
			// NotificationInternalID, is given the bitmap carried in the intent.
			if (notification.contentView != null) {
				final Bitmap b = intent.getParcelableExtra("bitmap");
				notification.contentView.setImageViewBitmap(NotificationInternalID.id_icon, b);
			}
			notification.defaults = Notification.DEFAULT_LIGHTS;
			// FLAG_ONGOING_EVENT keeps the user from clearing it.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			// 1002 is the id BackRunNotification cancels.
			startForeground(1002, notification);

		} else if (MOPOSNS_ACTION_BACKGROUND.equals(action)) {
			stopForeground(true);
		}
	}
	

}
