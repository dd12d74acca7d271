/*
 * Keeps one bounded queue of capacity 1000 per name in a static concurrent map, shared by every
 * caller using that name.
 */
package com.mellario.appstore.relqueue;

import com.google.common.collect.MapMaker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class QueuesHolder {
	private static ConcurrentMap<String, BlockingQueue> queueMap = new MapMaker().concurrencyLevel(32).makeMap();
	private static int queueSize = 1000;

	@SuppressWarnings("unchecked")
	public static <T> BlockingQueue<T> getQueue(String queueName) {
		BlockingQueue<T> queue = queueMap.get(queueName);
		if (queue == null) {
			queue = new LinkedBlockingQueue<T>(queueSize);
			// When another thread registered first, putIfAbsent returns its queue and this one is
			// dropped, so a name never maps to two queues.
			BlockingQueue<T> existing = queueMap.putIfAbsent(queueName, queue);
			if (existing != null) {
				queue = existing;
			}
		}
		return queue;
	}

	public static int getQueueLength(String queueName) {
		BlockingQueue<?> queue = getQueue(queueName);
		return queue.size();
	}
}
