/*
 * Creates the download pool's threads as HttpThread instances that all share one priority and are
 * named "skydownload-" plus a running count.
 */
package com.mellario.android.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载线程池的线程工厂, 生成指定优先级的HttpThread
 */
class SkyThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger(0);
	private final int priority;

	public SkyThreadFactory(int priority) {
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// The atomic counter keeps names unique even when threads are requested concurrently; the
		// first thread is "skydownload-1".
		return new HttpThread("skydownload-" + count.incrementAndGet(), priority, runnable);
	}
}
