/*
 * Base class for timed jobs: the final run method calls the subclass's execute, logs it, updates
 * class-wide counters and passes the result to an optional listener.
 */
package com.mellario.appstore.timebomb;

import android.util.Log;

import java.util.TimerTask;

/**
 * 封装TimerTask. 业务层需继承实现方法</br> execute, 可选IBombListener
 * Callback.
 */
public abstract class RunnableTask extends TimerTask {
    private static final String TAG = "TimerTask";

    /** 任务执行的总次数 */
    public static int executeCount = 0;

    /** 任务执行异常的次数 */
    public static int executeFailCount = 0;
    
    /** 最后执行时间 */
    public static long lastRunTime = 0;

    public RunnableTask() {
    }

    public RunnableTask(IBombListener listener) {
        this.listener = listener;
    }

    private IBombListener listener = null;

    public abstract Object execute();

    /**
     * The counters are static, so they add up runs of every subclass and instance. When execute
     * throws an Exception, the failure is counted and the listener still fires, with a null
     * result.
     */
    public final void run() {
        lastRunTime = System.currentTimeMillis();
        Object result = null;
        try {
            Log.d(TAG, "正在执行定时任务.." + this);
            result = this.execute();
            executeCount++;
            Log.i(TAG, "执行定时任务成功:" + this);
        } catch (Exception e) {
            executeFailCount++;
            Log.e(TAG, "执行定时任务失败:" + e.getMessage());
        }
        if (listener != null) {
            listener.bomb(result);
        }
    }

}
