/*
 * Wraps a ThreadPoolExecutor and forwards most calls to it. setCorePoolSize is the exception: it
 * also empties the work queue and hands the waiting tasks back to the caller.
 */
package com.mellario.android.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载线程池, 任务原样交给ThreadPoolExecutor执行(队列中即为提交的Runnable)
 */
class ThreadExecutor {
	private final ThreadPoolExecutor executor;

	/**
	 * @param handler 为null时使用默认的拒绝策略
	 */
	public ThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		if (handler == null) {
			executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
					threadFactory);
		} else {
			executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
					threadFactory, handler);
		}
	}

	/**
	 * 调整核心线程数
	 * 
	 * @return 队列中还在等待的任务(已从队列中取出)
	 */
	public List<Runnable> setCorePoolSize(int corePoolSize) {
		List<Runnable> remainTasks = new ArrayList<Runnable>();
		// Waiting tasks are drained before the resize, so they leave the pool; the caller must
		// resubmit them, or they never run.
		executor.getQueue().drainTo(remainTasks);
		// The maximum is raised first so the core size never exceeds it: core 5 with maximum 3
		// makes the maximum 5. The maximum is never lowered here.
		if (corePoolSize > executor.getMaximumPoolSize()) {
			executor.setMaximumPoolSize(corePoolSize);
		}
		executor.setCorePoolSize(corePoolSize);
		return remainTasks;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		executor.setMaximumPoolSize(maximumPoolSize);
	}

	public int getCorePoolSize() {
		return executor.getCorePoolSize();
	}

	public int getActiveCount() {
		return executor.getActiveCount();
	}

	public BlockingQueue<Runnable> getQueue() {
		return executor.getQueue();
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	public boolean remove(Runnable runnable) {
		return executor.remove(runnable);
	}

	public boolean isShutdown() {
		return executor.isShutdown();
	}

	/**
	 * This interrupts running tasks and returns the queued tasks that never started.
	 */
	public List<Runnable> shutdownNow() {
		return executor.shutdownNow();
	}
}
