/*
 * Collects queued messages into a shared buffer and hands them to a subclass in batches, either
 * when the buffer reaches getBatchSize or when a repeating timer fires. processMessage and the
 * timer task both lock eventsBuffer, check handlerStatus and call the private handler. That method
 * copies and clears the buffer, then calls the abstract handler(List). clean stops the timer and
 * flushes whatever is still buffered.
 */
package com.mellario.appstore.relqueue;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 批处理可以以时间间隔和数目大小两个条件作为临界点，也可以只选择其中一个
 * 
 */
public abstract class BaseQueueWorker extends BlockingConsumer {
	private static final byte HANDLER_STATE_INIT = 0;
	private static final byte HANDLER_STATE_ING = 1;
	/**
	 * Floor for the timer period in milliseconds: one minute.
	 */
	private static final int minIntervalTime = 1000 * 60;
	// 批处理状态
	private int handlerStatus;
	private Timer timer;
	protected final List<Object> eventsBuffer = new ArrayList<Object>();

	/**
	 * 构造函数: 队列名称命名规则:包名.队列名
	 * 
	 * <pre>
	 * 当一个应用程序中使用多个队列来处理批处理事件的话，
	 * 建议做有效的区分。
	 * 例如使用上传日志的作为定时批处理的，结束日志作为即时批处理的话
	 * 可以定义命名上传日志的队列名为com.xxx.upload.b
	 * 结束日志队列名为com.xxx.upload.r
	 * </pre>
	 * @param context Context
	 * @param queueName 队列名称
	 */
	public BaseQueueWorker(Context context, String queueName) {
		super(context, queueName);
		handlerStatus = HANDLER_STATE_INIT;
		// The timer runs only when the subclass returns a positive interval; zero or negative
		// leaves batching by size alone.
		if (getIntervalTime() > 0) {
			startTimer();
		}
	}

	/**
	 * 返回时间间隔的数值，单位为毫秒 当为0和负数时为关闭定时器，其它值表示多少毫秒作为一个时间间隔
	 * 
	 * @return
	 */
	public abstract int getIntervalTime();

	/**
	 * 批处理的大小
	 * 
	 * @return
	 */
	public abstract int getBatchSize();

	/**
	 * 批处理方法
	 * 
	 * @param events
	 */
	public abstract void handler(List<Object> events);

	/**
	 * 发生异常后处理
	 * 
	 * @param ex
	 * @param events
	 */
	public abstract void handlerError(Throwable ex, List<Object> events);

	protected void startTimer() {
		int gapTime = 0;
		// Shorter intervals are raised to the floor: 5000 gives 60000, while 120000 stays 120000,
		// used as both the first delay and the period.
		if (getIntervalTime() < minIntervalTime) {
			gapTime = minIntervalTime;
		} else {
			gapTime = getIntervalTime();
		}
		(timer = new Timer()).schedule(new TimerTask() {
			@Override
			public void run() {
				// 如果当前buffer中存在还没处理的消息，则先批处理这部分消息
				synchronized (eventsBuffer) {
					if (eventsBuffer.size() > 0 && handlerStatus != HANDLER_STATE_ING) {
						Log.d(TAG, "处理队列的时间间隔到,处理..");
						handler();
					}
				}
			}
		}, gapTime, gapTime);
	}

	/**
	 * 队列执行处理
	 * 收集到一定数量,进行处理
	 */
	@Override
	protected void processMessage(final Object message) {
		synchronized (eventsBuffer) {
			eventsBuffer.add(message);
			if (eventsBuffer.size() >= getBatchSize() && handlerStatus != HANDLER_STATE_ING) {
				handler();
			}
		}
	}
	
	private void handler(){
		Log.i(TAG, "队列[" + queueName + "]handler,eventsBuffer size:"
				+ eventsBuffer.size());
		List<Object> batch = new ArrayList<Object>();

		// Both callers already hold this lock, so it is re-entered and the whole batch runs while
		// the buffer is locked.
		synchronized (eventsBuffer) {
			for (int i = 0; i < eventsBuffer.size(); i++) {
				batch.add(eventsBuffer.get(i));
			}
			eventsBuffer.clear();
		}

		try {
			handlerStatus = HANDLER_STATE_ING;
			handler(batch);
		} catch (Exception ex) {
			Log.e(TAG, "批处理队列[" + queueName + "]时出现错误!");
			// A failing batch goes to handlerError with the copied list; the buffer is already
			// cleared, so those events are not retried here.
			handlerError(ex, batch);
		}
		handlerStatus = HANDLER_STATE_INIT;
	}

	public void append(Object event) {
		if (event != null) {
			if (queue == null) {
				queue = QueuesHolder.getQueue(queueName);
			}
			if (event != null) {
				Log.d(TAG, "插入一条日志:" + event.toString());
			}
			queue.offer(event);
		}
	}

	@Override
	public void clean() {
		if (timer != null) {
			timer.cancel();
		}
		synchronized (eventsBuffer) {
			if (!eventsBuffer.isEmpty()) {
				handler();
			}
		}
	}

}
