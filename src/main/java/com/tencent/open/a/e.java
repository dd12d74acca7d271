/*
 * The global tracer output: a holds the one instance, which writes every message to logcat.
 */
package com.tencent.open.a;

import android.util.Log;

public class e extends Tracer
{
    public static final e a = new e();

    @Override
    protected void doTrace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable) {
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
