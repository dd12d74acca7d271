/*
 * Abstract log output with a level mask, an enabled flag and a filter. trace checks the first two
 * and passes accepted messages to the subclass's abstract doTrace.
 */
package com.tencent.open.a;

public abstract class Tracer
{
    private TraceFilter filter;

    /**
     * Marked volatile so that a level or enabled change made on one thread is seen by threads
     * calling trace.
     */
    private volatile int level;

    private volatile boolean enabled;

    public Tracer() {
        this(TraceConstants.ALL_LEVELS, true, TraceFilter.DEFAULT);
    }

    public Tracer(int level, boolean enabled, TraceFilter filter) {
        // Defaults are set first, then replaced through the setters with the constructor's
        // arguments.
        this.level = TraceConstants.ALL_LEVELS;
        this.enabled = true;
        this.filter = TraceFilter.DEFAULT;

        this.setLevel(level);
        this.setEnabled(enabled);
        this.setFilter(filter);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    protected abstract void doTrace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable);

    public void setFilter(TraceFilter filter) {
        this.filter = filter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // 已启用且级别匹配时才写出
    public void trace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable)
    {
        // A level passes only when all its bits are in the mask, as tested by hasAll; a disabled
        // output drops everything.
        if (this.isEnabled() && TraceUtils.Bits.hasAll(this.level, level)) {
            doTrace(level, thread, time, tag, msg, throwable);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TraceFilter getFilter() {
        return filter;
    }
}
