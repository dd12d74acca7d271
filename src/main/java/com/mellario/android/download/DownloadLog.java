/*
 * Keeps one resume log per download url as a file in the app's internal files directory, named
 * from the formatted url plus a .d suffix, with reads, writes and deletes synchronized on the
 * instance. Construction removes logs older than seven days. read falls back to a new LogEntity
 * for the url when the file is missing or cannot be parsed, and write only saves entries that
 * report themselves valid.
 */
package com.mellario.android.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.springframework.util.StringUtils;

class DownloadLog implements IDownloadLog {
    private static final String TAG = "DownloadLog";
    private static final String LOG_FILE_EXTNAME = ".d";
    private Context context = null;
    private final File root;

    public DownloadLog(Context context) {
        this.context = context;
        root = context.getFilesDir();
        // Runs once per instance, so stale logs are only pruned when a DownloadLog is created.
        clearHistoryLog();
    }

    private void attemptCreateFile(File file) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clearHistoryLog() {
        try {
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Only regular files ending in .d are considered; anything else in the
                    // directory is left alone.
                    if (file != null && file.exists()
                            && file.isFile()
                            && StringUtils.endsWithIgnoreCase(file.getName(), LOG_FILE_EXTNAME)) { // 曾经的下载文件
                        if (!isCacheEffictive(file)) {
                            try {
                                file.delete(); // 无效删除
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private File getLogFile(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // The same url always maps to the same file name, which is how read, write and delete find
        // one entry.
        return new File(root, String.valueOf(DownloadUtils.formatUrl(url)) + LOG_FILE_EXTNAME);
    }

    /**
     * 当前缓存是否有效
     *
     * @param configFile
     * @return
     */
    private boolean isCacheEffictive(File configFile) {
        // 604800000 ms is 7 × 24 × 3600 × 1000; a file modified 3 days ago is kept, one modified 8
        // days ago is deleted, and the absolute value also keeps files dated up to seven days
        // ahead.
        if (configFile != null && configFile.exists())
            return Math
                    .abs((System.currentTimeMillis() - configFile
                            .lastModified())) < 604800000L;// 要求时间小于有效时间毫秒数，七天
        return false;
    }

    public synchronized void delete(String url) {
        File logFile = getLogFile(url);
        if (logFile != null) {
            try {
                if (logFile.exists()) {
                    logFile.delete();
                    Log.w(TAG, "已删除下载日志!" + url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized LogEntity read(String url) {
        LogEntity entity = null;
        url = DownloadUtils.formatUrl(url);
        File logFile = getLogFile(url);
        // A missing log means no earlier progress, so a new entity for the url is returned instead
        // of null.
        if (!logFile.exists()) {
            entity = new LogEntity(url);
        } else {
            try {
                entity = TxtHelper.read(logFile);
            } catch (Exception e) {
                e.printStackTrace();
                entity = new LogEntity(url);
            }
        }
        return entity;
    }

    public synchronized void write(LogEntity log) throws IOException {
        if (log.isValid()) {
            File logFile = getLogFile(log.url);
            // The file is created first so TxtHelper.save has a file to write into; creation
            // errors are only printed.
            attemptCreateFile(logFile);// 若无日志文件，则创建一个空文件
            TxtHelper.save(logFile, log);
        }
    }
}
