/*
 * Takes messages from the inherited queue one at a time and passes each to processMessage until
 * the thread is interrupted, then calls clean.
 */
package com.mellario.appstore.relqueue;

import android.content.Context;
import android.util.Log;

/**
 * 阻塞式消费者: 从队列中逐条取出消息处理, 线程被中断时调用 clean 收尾
 */
public abstract class BlockingConsumer extends QueueConsumer {

	public BlockingConsumer(Context context, String queueName) {
		super(context, queueName);
	}

	/**
	 * 处理一条消息
	 * 
	 * @param message
	 */
	protected abstract void processMessage(Object message);

	/**
	 * 队列线程结束前的收尾
	 */
	public abstract void clean();

	@Override
	public void run() {
		try {
			// take blocks while the queue is empty. An interrupt during take exits through the
			// catch, and one seen between messages exits through this test; both paths reach
			// clean. A RuntimeException thrown by processMessage leaves run without calling clean.
			while (!Thread.currentThread().isInterrupted()) {
				processMessage(queue.take());
			}
		} catch (InterruptedException e) {
			Log.i(TAG, "队列[" + queueName + "]被中断");
		}
		clean();
	}
}
