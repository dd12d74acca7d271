/*
 * Constants of the file log tracer: tags, level masks, the log folder and the limits of the log
 * files (size, count per day, age).
 */
package com.tencent.open.a;

public class TraceConstants
{
    // 默认标签
    public static final String DEFAULT_TAG = "OpenTracer";

    // 输出的默认级别掩码：全部级别
    public static final int ALL_LEVELS = 1 | 2 | 4 | 8 | 16;

    // 写入文件的级别掩码：info 及以上
    public static final int FILE_LEVELS = 4 | 8 | 16;

    // 文件输出的标签
    public static final String FILE_TRACER_TAG = "Tracer.File";

    // 日志根目录名（外部存储或应用私有目录下）
    public static final String ROOT_DIR_NAME = "tencent" + java.io.File.separator + "tracer";

    // 日志文件后缀
    public static final String LOG_FILE_SUFFIX = ".log";

    // 外部存储至少需要的可用字节数
    public static final long MIN_EXTERNAL_FREE_BYTES = 8 * 1024 * 1024;

    // 单个日志文件的最大字节数
    public static final int MAX_FILE_SIZE = 256 * 1024;

    // 写缓冲大小
    public static final int BUFFER_SIZE = 8 * 1024;

    // 刷新间隔（毫秒）
    public static final long FLUSH_INTERVAL_MS = 10 * 1000L;

    // 单个日期目录下最多保留的文件数
    public static final int MAX_FILE_COUNT = 10;

    // 日期目录的最长保留时间（毫秒）：7 天
    public static final long MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L;
}
