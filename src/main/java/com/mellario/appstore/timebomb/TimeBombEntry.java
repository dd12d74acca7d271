package com.mellario.appstore.timebomb;

import java.io.Serializable;
import java.util.TimerTask;

/**
 * TIMER 的实体, 可用于TimeBombService.putInto(TimeBombEntry).
 */
public final class TimeBombEntry implements Serializable {
    /** 类serialVersionUID */
    private static final long serialVersionUID = 1L;

    public TimeBombEntry(RunnableTask runnable) {
        this(runnable, 0L);
    }

    public TimeBombEntry(RunnableTask runnable, long delay) {
        super();
        this.runnable = runnable;
        this.delay = delay;
        this.isLoop = false;
    }

    public TimeBombEntry(RunnableTask runnable, long delay, long period) {
        super();
        this.runnable = runnable;
        this.delay = delay;
        this.period = period;
        this.isLoop = true;
    }

    /** <code>id</code> 任务id */
    protected Integer id = null;

    /** <code>runnable</code> The runnable Object to get run */
    protected RunnableTask runnable = null;

    /** <code>task</code> The TimerTask scheduled to run runnable */
    protected transient TimerTask task = null;

    /** <code>delay</code> delay when started in milliseconds */
    protected long delay = 0L;

    /** <code>isLoop</code> Need run loop */
    protected boolean isLoop = false;

    /** <code>period</code> The period when run loop, in milliseconds */
    protected long period = 0L;


}
