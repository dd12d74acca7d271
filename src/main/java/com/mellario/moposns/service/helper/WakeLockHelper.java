/*
 * Holds one partial wake lock per context and records whether this helper acquired it, so acquire
 * and release calls pair up. acquire first releases the lock if it is already held, then takes it.
 * release acts only when this helper set its flag and the lock is still held.
 */
package com.mellario.moposns.service.helper;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
	private static final String tag = WakeLockHelper.class.getName();

	private PowerManager.WakeLock wakeLock;

	private String prefix;

	private Context context;

	/**
	 * Set only after a successful acquire and cleared by release. It stops repeated acquire calls
	 * from stacking holds on the lock.
	 */
	private boolean acquired = false;

	public WakeLockHelper(Context context, String name) {
		setContext(context);
		prefix = "[" + name + "]:";
	}

	private void setContext(Context context) {
		if (context == null) {
			throw new NullPointerException("The context is null");
		}
		// A new wake lock is created only when the context changes. The constructor always creates
		// one, because this.context starts as null.
		if (context != this.context) {
			wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, tag);
			this.context = context;
		}
	}

	public void acquire() {
		if (wakeLock != null) {
			if (!acquired) {
				if (wakeLock.isHeld()) {
					log("##请求持有唤醒锁时，唤醒锁未被释放，尝试释放。。");
					wakeLock.release();
				}
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
					acquired = true;
					log("=>请求唤醒锁成功，CPU已被唤醒，线程ID为 " + Thread.currentThread().getId());
				} else {
					log("##请求持有唤醒锁失败，当前线程ID为:" + Thread.currentThread().getId() + " "
							+ Thread.currentThread().getName());
				}
			}
		}
	}

	/**
	 * Empty sink, so all log text is discarded.
	 */
	void log(Object msg) {
	}

	public void release() {
		if (acquired && wakeLock != null) {
			if (wakeLock.isHeld()) {
				log("<=释放唤醒锁成功，线程ID为 " + Thread.currentThread().getId());
				wakeLock.release();
				acquired = false;
			}
		}
	}

}
