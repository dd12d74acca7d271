/*
 * Wraps a broadcast receiver bound to one action string. It can be registered and unregistered
 * once each. It can also arm a one-shot wakeup alarm that later broadcasts that same action back
 * to it. Subclasses supply onReceive, and register must have been called for the alarm's broadcast
 * to reach this instance.
 */
package com.mellario.moposns.service.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Alarm广播
 * 
 */
public abstract class AlarmReceiver extends BroadcastReceiver {
	private AlarmManager alarmManager;
	/**
	 * Tracks registration so repeated register or unregister calls do nothing instead of touching
	 * the context again.
	 */
	private boolean registered;
	private Context context;
	private String action;

	public AlarmReceiver(Context context, String action) {
		this.context = context;
		this.action = action;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void register() {
		if (!registered) {
			IntentFilter filter = new IntentFilter(action);
			context.registerReceiver(this, filter);
			registered = true;
		}
	}

	public void unregister() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}

	}

	/**
	 * The first parameter is a count in timeUnit, not milliseconds; for example (30, SECONDS)
	 * gives 30000 ms. FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent
	 * for this action before the new alarm is set.
	 */
	public void scheduleAlarm(long delay, TimeUnit timeUnit) {
		long delayMillis = timeUnit.toMillis(delay);

		log(action + "#设置闹钟=>" + timeUnit.toSeconds(delay) + "s" + " ");
		Intent intent = new Intent(action);
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Elapsed realtime counts from boot, including sleep, and the WAKEUP variant wakes the
		// device when the alarm is due.
		int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		alarmManager.set(type, SystemClock.elapsedRealtime() + delayMillis, operation);
	}

	/**
	 * Empty sink, so the messages built for it are discarded.
	 */
	void log(Object msg) {
	}
}
