/*
 * The global tracer output: INSTANCE holds the one instance, which writes every message to logcat.
 */
package com.tencent.open.a;

import android.util.Log;

public class LogcatTracer extends Tracer
{
    /**
     * Built with the no-argument Tracer constructor, so all levels are enabled.
     */
    public static final LogcatTracer INSTANCE = new LogcatTracer();

    @Override
    protected void doTrace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable) {
        // Levels 1, 2, 4 and 8 go to verbose, debug, info and warn. Level 16 and any other value,
        // including combined bits such as 3, go to Log.e.
        switch (level) {
            case 1:
                Log.v(tag, msg, throwable);
                break;
            case 2:
                Log.d(tag, msg, throwable);
                break;
            case 4:
                Log.i(tag, msg, throwable);
                break;
            case 8:
                Log.w(tag, msg, throwable);
                break;
            default:
                Log.e(tag, msg, throwable);
                break;
        }
    }
}
