/*
 * Lazily created singleton that routes tagged messages at levels 1, 2, 4, 8 and 16. Each message
 * always goes to LogcatTracer.INSTANCE, and also to field fileTracer when its level bits all pass
 * the mask TraceConstants.FILE_LEVELS. The static block builds the settings config before any
 * instance exists, choosing the log directory by free external space. release() tears the singleton
 * down so the next call builds a new one.
 */
package com.tencent.open.a;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.open.utils.Global;

import java.io.File;

public class TraceLog
{

    protected static final FileTracerConfig config;

    protected FileTracer fileTracer;

    public static TraceLog instance = null;

    public static final String TAG = TraceConstants.DEFAULT_TAG;

    private TraceLog() {
        this.fileTracer = new FileTracer(config);

    }

    public static TraceLog getInstance() {
        if (instance == null) {
            // The inner test stops two threads that both saw null from each building an instance.
            synchronized (TraceLog.class) {
                if (instance == null) {
                    instance = new TraceLog();
                }
            }
        }
        return instance;
    }

    public static final void verbose(String tag, String msg) {
        getInstance().trace(1, tag, msg, null);
    }

    public static final void debug(String tag, String msg, Throwable throwable) {
        getInstance().trace(2, tag, msg, throwable);
    }

    public static void release() {
        synchronized (TraceLog.class) {
            // getInstance() builds an instance if none exists, so this always releases one before
            // clearing the reference.
            getInstance().close();
            if (instance != null) {
                instance = null;
            }
        }
    }

    public static final void debug(String tag, String msg) {
        getInstance().trace(2, tag, msg, null);
    }

    public static final void error(String tag, String msg, Throwable throwable) {
        getInstance().trace(16, tag, msg, throwable);
    }

    static {

        int maxFileCount = TraceConstants.MAX_FILE_COUNT;

        long maxAgeMs = TraceConstants.MAX_AGE_MS;

        File logDir = getLogDir();

        // The literal 10 is passed as the constructor's flushMaxCount argument.
        config = new FileTracerConfig(logDir, maxFileCount,
                TraceConstants.MAX_FILE_SIZE, TraceConstants.BUFFER_SIZE,
                TraceConstants.FILE_TRACER_TAG, TraceConstants.FLUSH_INTERVAL_MS, 10,
                TraceConstants.LOG_FILE_SUFFIX, maxAgeMs);
    }

    // 日志目录：外部存储空间足够时放在外部存储，否则放在应用私有目录
    protected static File getLogDir() {
        String appName = Global.getPackageName();

        // An empty package name falls back to "default", so the path never ends in an empty
        // segment.
        if (TextUtils.isEmpty(appName)) {
            appName = "default";
        }

        String packageDir = TraceConstants.ROOT_DIR_NAME + File.separator + appName;

        File ret = null;
        TraceUtils.StorageInfo storageInfo = TraceUtils.Storage.getExternalInfo();

        // A null storage info, which means external storage is not mounted, counts as not enough
        // space.
        boolean hasEnoughSpace = storageInfo != null
                && storageInfo.getAvailableBytes() > TraceConstants.MIN_EXTERNAL_FREE_BYTES;

        if (hasEnoughSpace) {
            ret = new File(Environment.getExternalStorageDirectory(), packageDir);
        } else {
            ret = new File(Global.getFilesDir(), packageDir);
        }

        return ret;
    }

    public static final void info(String tag, String msg) {
        getInstance().trace(4, tag, msg, null);
    }

    public static final void warn(String tag, String msg) {
        getInstance().trace(8, tag, msg, null);
    }

    public static final void error(String tag, String msg) {
        getInstance().trace(16, tag, msg, null);
    }

    // 先交给全局输出，级别匹配时再写入文件
    protected void trace(int level, String tag, String msg, Throwable throwable) {
        LogcatTracer.INSTANCE.trace(level, Thread.currentThread(), System.currentTimeMillis(), tag,
                msg, throwable);

        // Because of the null check, calls made after close() still reach LogcatTracer.INSTANCE
        // while skipping fileTracer; fileTracer is read once, so a close() on another thread can't
        // clear it between the check and the call.
        FileTracer tracer = fileTracer;
        if (TraceUtils.Bits.hasAll(TraceConstants.FILE_LEVELS, level) && tracer != null) {
            tracer.trace(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg,
                    throwable);
        }
    }

    protected void close() {
        if (fileTracer != null) {
            fileTracer.flush();
            fileTracer.flushAndClean();
            // Clearing fileTracer makes later calls skip it through the null check in
            // trace(int, ...).
            fileTracer = null;
        }
    }
}
