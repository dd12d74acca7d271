/*
 * Handles an uncaught exception by printing its trace, stopping the emulator and finishing the
 * app's activities. It then records an error entry through LogReporter, shows a short toast if the
 * crashing thread has a Looper, and exits the process with status 1. All of this runs only when a
 * default handler existed at construction and the throwable is non-null; that earlier handler is
 * never called. If the shutdown steps throw, the process exits before any entry is written.
 */
package com.mellario.moposns;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralnorio.core.Emulator;
import com.mellario.moposns.datapoint.errorlog.LogEntry;
import com.mellario.moposns.datapoint.errorlog.LogReporter;
import com.mellario.mopowydt.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Read from the thread class when this object is constructed; a null here turns
     * uncaughtException into a no-op.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final Context context;
    private final LogReporter logReporter;

    public CrashHandler(Context ctx) {
        this.context = ctx;
        this.logReporter = new LogReporter(context);
    }

    private String getCurrentTime() {
        // A fresh formatter on each call gives a 24-hour "year-month-day hour:minute:second"
        // string in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }

    /**
     * 触发程序崩溃的StackTrace信息
     */
    private String formatStackTrace(final Throwable ex) {
        // Frames are concatenated with no separator. For example, two frames give "File:A.java,
        // Line: 10, MethodName:fFile:B.java, Line: 3, MethodName:g". An empty trace yields "".
        String currentStackTrace = "";

        StackTraceElement[] stackTrace = ex.getStackTrace();

        if (stackTrace.length >= 1) {
            for (int i = 0; i < stackTrace.length; ++i) {
                currentStackTrace += "File:" + stackTrace[i].getFileName() + ", Line: " + stackTrace[i].getLineNumber() + ", MethodName:" + stackTrace[i].getMethodName();
            }
        }

        return currentStackTrace;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (defaultHandler != null && ex != null) {
            try {
                ex.printStackTrace();

                // 停止模拟器并关闭所有 Activity
                Emulator.getInstance().stopEmulator();

                Emulator.getInstance().getMoposnsActivityManage().finishAll();

            } catch (Exception e) {
                System.exit(1);
            }

            if (context != null && context instanceof MoposnsApplication) {
                LogEntry logEntry = new LogEntry();
                // The error type is always 1 and the access path always "MainApplication"; the
                // description joins the thread name with ex.toString().
                logEntry.setErrorType(1).setErrorDesc("uncaughtException:" + thread.getName() + ":" + ex.toString()).setExceptionDesc(formatStackTrace(ex)).setAccessPath("MainApplication").setAccessTime(getCurrentTime());
                Log.e("ERROR", "add uncaughtException log");
                logReporter.addErrorLog(logEntry);

                // A Toast needs a Looper on the current thread, so threads without one skip it.
                if (Looper.myLooper() != null) {
                    Toast.makeText(context, context.getString(R.string.application_exception), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e("ERROR", "add uncaughtException log failed!");
            }

            // Reached whether or not the entry was recorded.
            System.exit(1);
        }
    }
}
