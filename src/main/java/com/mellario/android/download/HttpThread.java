/*
 * A thread that sets its own name and priority and installs itself as its uncaught-exception
 * handler, whose empty body discards anything thrown out of run. abort only interrupts the thread,
 * and finalize calls the handler with a null throwable before the superclass finalizer.
 */
package com.mellario.android.download;

class HttpThread extends Thread implements Thread.UncaughtExceptionHandler {

	public HttpThread(String name, int priority) {
		this(name, priority, null);
	}

	public HttpThread(String name, int priority, Runnable runnable) {
		super(runnable);
		setName(name);
		setPriority(priority);
		setUncaughtExceptionHandler(this);
	}
	
	public HttpThread(ThreadGroup group, Runnable runnable, String name, long stackSize){
		super(group,runnable,name,stackSize);
		setUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
	}

	public void abort() {
		interrupt();
	}
	
	@Override
	protected void finalize() throws Throwable {
		uncaughtException(this, null);
		super.finalize();
	}

}
