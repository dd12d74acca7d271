/*
 * Abstract log output with a level mask, an enabled flag and a filter. trace checks the first two
 * and passes accepted messages to the subclass's abstract doTrace.
 */
package com.tencent.open.a;

public abstract class Tracer
{
    private TraceFilter c_2;

    /**
     * Marked volatile so that a level or enabled change made on one thread is seen by threads
     * calling trace.
     */
    private volatile int a_3;

    private volatile boolean b;

    public Tracer() {
        this(c.b, true, TraceFilter.a);
    }

    public Tracer(int level, boolean enabled, TraceFilter filter) {
        // Defaults are set first, then replaced through the setters with the constructor's
        // arguments.
        this.a_3 = c.b;
        this.b = true;
        this.c_2 = TraceFilter.a;

        this.a(level);
        this.a(enabled);
        this.a(filter);
    }

    public void a(int level) {
        this.a_3 = level;
    }

    protected abstract void doTrace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable);

    public void a(TraceFilter filter) {
        this.c_2 = filter;
    }

    public void a(boolean enabled) {
        this.b = enabled;
    }

    // 已启用且级别匹配时才写出
    public void trace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable)
    {
        // A level passes only when all its bits are in the mask, as tested by hasAll; a disabled
        // output drops everything.
        if (this.isEnabled() && TraceUtils.Bits.hasAll(this.a_3, level)) {
            doTrace(level, thread, time, tag, msg, throwable);
        }
    }

    public boolean isEnabled() {
        return b;
    }

    public TraceFilter getFilter() {
        return c_2;
    }
}
