/*
 * File output of the tracer: buffers formatted lines and appends them to the file that the
 * settings config pick for the current day, once getFlushMaxCount() lines are buffered or the
 * buffer size is reached, and on flush(). flushAndClean() flushes, then removes day folders past
 * the age limit.
 */
package com.tencent.open.a;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class FileTracer extends Tracer
{
    private static final String[] LEVELS = {"V", "D", "I", "W", "E"};

    private final FileTracerConfig config;

    private final StringBuilder buffer = new StringBuilder();

    private int count;

    public FileTracer(FileTracerConfig config) {
        super(TraceConstants.ALL_LEVELS, true, TraceFilter.DEFAULT);
        this.config = config;
    }

    @Override
    protected synchronized void doTrace(int level, Thread thread, long time, String tag, String msg,
            Throwable throwable) {
        buffer.append(TraceUtils.Dates.newFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .format(Long.valueOf(time))).append(' ')
                .append(LEVELS[Integer.numberOfTrailingZeros(level) % LEVELS.length]).append('/')
                .append(tag).append(" [").append(thread.getName()).append("] ").append(msg)
                .append('\n');
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            buffer.append(trace);
        }
        if (++count >= config.getFlushMaxCount() || buffer.length() >= config.getBufferSize()) {
            flush();
        }
    }

    // 把缓冲写入当前日志文件
    public synchronized void flush() {
        if (buffer.length() == 0) {
            return;
        }
        File file = config.getCurrentFile();
        try {
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(buffer.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // the lines are dropped, as the log must never break its caller
        }
        buffer.setLength(0);
        count = 0;
    }

    // 写出缓冲并清理过期目录
    public void flushAndClean() {
        flush();
        config.deleteOldDays();
    }
}
