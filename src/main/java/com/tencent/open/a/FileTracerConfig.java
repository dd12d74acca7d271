/*
 * Holds the settings for date-based log files and picks which file to write. Files live under root
 * rootDir in one directory per day, named with the yyyy-MM-dd format, and inside it as numbered
 * files such as 1.log and 2.log. getCurrentFile() returns the file for the current time: it creates
 * the day directory, rolls to the next number once the newest file exceeds the size limit, and
 * deletes the oldest numbered files past the count limit. deleteOldDays() removes whole day
 * directories older than the age limit.
 */
package com.tencent.open.a;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;

public class FileTracerConfig
{
    // 日期目录名的格式
    private static SimpleDateFormat dayFormat = TraceUtils.Dates.newFormat("yyyy-MM-dd");

    // 日志根目录
    private File rootDir;

    // 日志文件后缀
    private String fileSuffix = ".log";

    /**
     * Replaced by the tag given to the constructor and read through getTag().
     */
    private String tag = "Tracer.File";

    // 单个日期目录下保留的最大文件数
    private int maxFileCount = Integer.MAX_VALUE;

    // 单个日志文件的最大字节数
    private int maxFileSize = Integer.MAX_VALUE;

    /**
     * Set from the constructor's bufferSize and read through getBufferSize(); no method here uses
     * it otherwise.
     */
    private int bufferSize = 4096;

    // 日期目录的最长保留时间（毫秒）
    private long maxAgeMs = Long.MAX_VALUE;

    /**
     * Set from the constructor's flushIntervalMs and only stored here.
     */
    private long flushIntervalMs = 10000L;

    /**
     * Set through setFlushMaxCount(int) from the constructor and read through getFlushMaxCount().
     */
    private int flushMaxCount = 10;

    // 按文件名中的序号排序
    private Comparator<? super File> indexOrder = new Comparator<File>() {

        public int compareIndex(File lhs, File rhs) {
            // Both files passed logFileFilter, so neither index is -1, and the difference gives
            // numeric order: 2.log sorts before 10.log, which plain name order would reverse.
            return getFileIndex(lhs) - getFileIndex(rhs);
        }

        @Override
        public int compare(File lhs, File rhs) {
            return compareIndex(lhs, rhs);
        }
    };

    // 只接受名字是日期的目录
    private static FileFilter dayDirFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // Dates at or before the epoch parse to non-positive times and are rejected along with
            // unparsable names.
            return pathname.isDirectory() && getDayTime(pathname) > 0;
        }
    };

    // 只接受 "序号+后缀" 形式的日志文件
    private FileFilter logFileFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // The suffix check uses the current suffix from getFileSuffix(), so changing it hides
            // files written with the old suffix.
            return pathname.getName().endsWith(getFileSuffix()) && getFileIndex(pathname) != -1;
        }
    };

    public FileTracerConfig(File logDir, int maxFileCount, int maxFileSize, int bufferSize,
            String tag, long flushIntervalMs, int flushMaxCount, String fileSuffix, long maxAgeMs)
    {
        // Each argument goes through its setter, replacing the field defaults above.
        this.setRootDir(logDir);
        this.setMaxFileCount(maxFileCount);
        this.setMaxFileSize(maxFileSize);
        this.setBufferSize(bufferSize);
        this.setTag(tag);
        this.setFlushIntervalMs(flushIntervalMs);
        this.setFlushMaxCount(flushMaxCount);
        this.setFileSuffix(fileSuffix);
        this.setMaxAgeMs(maxAgeMs);
    }

    // 解析目录名中的日期，失败时返回 -1
    public static long getDayTime(File file) {
        long ret = -1;
        try {
            // Any parse failure, including a name that is not a date, leaves -1.
            ret = dayFormat.parse(file.getName()).getTime();
        } catch (Exception e) {
            // empty
        }
        return ret;
    }

    private File getFile(long timeMillis) {
        return pickFile(getDayDir(timeMillis));
    }

    // 选出要写入的日志文件：超过大小时换用下一个序号，并删除多余的旧文件
    private File pickFile(File dir) {
        File ret = null;
        File[] files = listLogFiles(dir);
        if (files == null || files.length == 0) {
            // An empty or unlistable directory starts at 1 with the configured suffix, and the
            // file is not created here.
            ret = new File(dir, "1" + getFileSuffix());
        } else {
            sortByIndex(files);
            ret = files[files.length - 1];
            // With max count 2 and max size 1000, files 1.log, 2.log and 3.log give leftCount 1;
            // if 3.log is 1500 bytes, the choice becomes 4.log and leftCount 2, so 1.log and 2.log
            // are deleted, leaving 3.log and the new 4.log. A negative leftCount deletes nothing.
            int leftCount = files.length - getMaxFileCount();
            if ((int)ret.length() > getMaxFileSize()) {
                int fileIndex = getFileIndex(ret) + 1;
                ret = new File(dir, fileIndex + getFileSuffix());
                leftCount = leftCount + 1;
            }
            for (int i = 0; i < leftCount; i++) {
                // The files are sorted lowest number first, so deletion always removes the lowest
                // numbers.
                files[i].delete();
            }
        }
        return ret;
    }

    // 解析文件名中 '.' 之前的序号，失败时返回 -1
    private static int getFileIndex(File file) {
        int ret = -1;
        try {
            String name = file.getName();
            // Takes the text before the first dot, so "12.log" gives 12, and a name with no dot
            // throws and yields -1.
            ret = Integer.parseInt(name.substring(0, name.indexOf('.')));
        } catch (Exception e) {
            // empty
        }
        return ret;
    }

    public File getCurrentFile() {
        return getFile(System.currentTimeMillis());
    }

    public File getDayDir(long date) {
        File dir = new File(getRootDir(), dayFormat.format(Long.valueOf(date)));
        // Creates the day directory as a side effect, so the file returned by getCurrentFile()
        // always sits in an existing directory.
        dir.mkdirs();
        return dir;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public File[] sortByIndex(File[] files) {
        Arrays.sort(files, indexOrder);
        return files;
    }

    // 删除过期的日期目录
    public void deleteOldDays() {
        if (this.getRootDir() != null) {
            File[] dirs = this.getRootDir().listFiles(dayDirFilter);
            if (dirs != null) {
                for (File dir : dirs) {
                    long dateMs = getDayTime(dir);
                    // With the default Long.MAX_VALUE age, no directory is ever old enough; an age
                    // of 86400000 removes any day directory dated more than one day before now.
                    if (System.currentTimeMillis() - dateMs > getMaxAgeMs()) {
                        TraceUtils.Files.deleteRecursively(dir);
                    }
                }
            }
        }
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public void setFlushIntervalMs(long flushIntervalMs) {
        this.flushIntervalMs = flushIntervalMs;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public File[] listLogFiles(File dir) {
        return dir.listFiles(logFileFilter);
    }

    public String getTag() {
        return tag;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setMaxAgeMs(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    public void setRootDir(File logDir) {
        this.rootDir = logDir;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setFlushMaxCount(int flushMaxCount) {
        this.flushMaxCount = flushMaxCount;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public File getRootDir() {
        return rootDir;
    }

    public int getFlushMaxCount() {
        return flushMaxCount;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public long getMaxAgeMs() {
        return maxAgeMs;
    }
}
