/*
 * Schedules task entries on one shared java.util.Timer and keeps them in a map keyed by id so they
 * can be cancelled or replaced later. putInto wraps each entry's runnable in a fresh TimerTask and
 * schedules it, dismantle cancels that task and drops the entry, and reputInto chains the two.
 */
package com.mellario.appstore.timebomb;

import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** 该定时器Timer执行的Runnable带Exception保护. */
public class TimeBombService implements ITimeBomb {
	private static final String TAG = "TimeBomb";

	/**
	 * Starts at 1 and putInto increments before use, so the first id handed out is 2, which keeps
	 * -1 free as the failure value.
	 */
	private final AtomicInteger AtomicId = new AtomicInteger(1);

	/** <id,TimeBombEntry> */
	private ConcurrentHashMap<Integer, TimeBombEntry> bombs = null;

	private Timer timer = null;

	public TimeBombService() {
		super();
		bombs = new ConcurrentHashMap<Integer, TimeBombEntry>(10);
		timer = new Timer();
		Log.i(TAG, "已实例化TimeBombService");
	}

	public void dismantle() {
		for (Map.Entry<Integer, TimeBombEntry> entry : bombs.entrySet()) {
			if (entry.getValue() != null) {
				this.dismantle(entry.getValue().id);
			}
		}
		bombs.clear();
	}

	/**
	 * 清除指定定时器
	 */
	public synchronized boolean dismantle(Integer id) {
		boolean existsed = false;
		if (bombs.containsKey(id)) {
			existsed = true;
			TimeBombEntry drag = bombs.remove(id);
			if (drag != null) {
				try {
					drag.task.cancel();// 此处可能出错.
				} catch (Exception e) {
				}
			}

		}
		return existsed;
	}

	public synchronized int putInto(TimeBombEntry entry) {
		int id = -1;// -1为创建失败
		if (entry != null && entry.runnable != null) {
			id = AtomicId.addAndGet(1);
			entry.id = id;
			bombs.put(id, entry);
			// TimerTask只能被调度一次, 每次放入都以新任务执行runnable
			final RunnableTask runnable = entry.runnable;
			entry.task = new TimerTask() {
				@Override
				public void run() {
					runnable.run();
				}
			};
			// With scheduleAtFixedRate, later runs keep to the start time plus multiples of period
			// instead of drifting after a slow run.
			if (entry.isLoop) {
				timer.scheduleAtFixedRate(entry.task, entry.delay,
						entry.period);
			} else {
				timer.schedule(entry.task, entry.delay);
			}
		}
		return id;
	}

	/**
	 * Returns a new id, not the one passed in. With a null entry the old task is still cancelled
	 * and -1 comes back.
	 */
	public int reputInto(Integer id, TimeBombEntry entry) {
		this.dismantle(id);
		return this.putInto(entry);
	}
}
