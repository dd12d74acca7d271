/*
 * Holds the settings for date-based log files and picks which file to write. Files live under root
 * h in one directory per day, named with the yyyy-MM-dd format, and inside it as numbered files
 * such as 1.log and 2.log. a() returns the file for the current time: it creates the day
 * directory, rolls to the next number once the newest file exceeds the size limit, and deletes the
 * oldest numbered files past the count limit. b() removes whole day directories older than the age
 * limit.
 */
package com.tencent.open.a;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;

public class b
{
    // 日期目录名的格式
    private static SimpleDateFormat a = TraceUtils.Dates.newFormat("yyyy-MM-dd");

    // 日志根目录
    private File h;

    // 日志文件后缀
    private String j = ".log";

    /**
     * Replaced by the tag given to the constructor and read through c().
     */
    private String c = "Tracer.File";

    // 单个日期目录下保留的最大文件数
    private int e_2 = Integer.MAX_VALUE;

    // 单个日志文件的最大字节数
    private int d_3 = Integer.MAX_VALUE;

    /**
     * Set from the constructor's bufferSize and read through f(); no method here uses it
     * otherwise.
     */
    private int f = 4096;

    // 日期目录的最长保留时间（毫秒）
    private long k = Long.MAX_VALUE;

    /**
     * Set from the constructor's flushIntervalMs and only stored here.
     */
    private long g = 10000L;

    /**
     * Set through d(int) from the constructor and read through h().
     */
    private int i = 10;

    // 按文件名中的序号排序
    private Comparator<? super File> m = new Comparator<File>() {

        public int a(File lhs, File rhs) {
            // Both files passed filter l, so neither index is -1, and the difference gives numeric
            // order: 2.log sorts before 10.log, which plain name order would reverse.
            return b.f(lhs) - b.f(rhs);
        }

        @Override
        public int compare(File lhs, File rhs) {
            return a(lhs, rhs);
        }
    };

    // 只接受名字是日期的目录
    private static FileFilter b_3 = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // Dates at or before the epoch parse to non-positive times and are rejected along with
            // unparsable names.
            return pathname.isDirectory() && b.a(pathname) > 0;
        }
    };

    // 只接受 "序号+后缀" 形式的日志文件
    private FileFilter l = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // The suffix check uses the current suffix from i(), so changing it hides files
            // written with the old suffix.
            return pathname.getName().endsWith(i()) && b.f(pathname) != -1;
        }
    };

    public b(File logDir, int maxFileCount, int maxFileSize, int bufferSize,
            String tag, long flushIntervalMs, int flushMaxCount, String fileSuffix, long maxAgeMs)
    {
        // Each argument goes through its setter, replacing the field defaults above.
        this.c(logDir);
        this.b(maxFileCount);
        this.a(maxFileSize);
        this.c(bufferSize);
        this.a(tag);
        this.b(flushIntervalMs);
        this.d(flushMaxCount);
        this.b(fileSuffix);
        this.c(maxAgeMs);
    }

    // 解析目录名中的日期，失败时返回 -1
    public static long a(File file) {
        long ret = -1;
        try {
            // Any parse failure, including a name that is not a date, leaves -1.
            ret = a.parse(file.getName()).getTime();
        } catch (Exception e) {
            // empty
        }
        return ret;
    }

    private File d(long timeMillis) {
        return e(a(timeMillis));
    }

    // 选出要写入的日志文件：超过大小时换用下一个序号，并删除多余的旧文件
    private File e(File dir) {
        File ret = null;
        File[] files = b(dir);
        if (files == null || files.length == 0) {
            // An empty or unlistable directory starts at 1 with the configured suffix, and the
            // file is not created here.
            ret = new File(dir, "1" + i());
        } else {
            a(files);
            ret = files[files.length - 1];
            // With max count 2 and max size 1000, files 1.log, 2.log and 3.log give leftCount 1;
            // if 3.log is 1500 bytes, the choice becomes 4.log and leftCount 2, so 1.log and 2.log
            // are deleted, leaving 3.log and the new 4.log. A negative leftCount deletes nothing.
            int leftCount = files.length - e();
            if ((int)ret.length() > d()) {
                int fileIndex = f(ret) + 1;
                ret = new File(dir, fileIndex + i());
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
    private static int f(File file) {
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

    public File a() {
        return d(System.currentTimeMillis());
    }

    public File a(long date) {
        File dir = new File(g(), a.format(Long.valueOf(date)));
        // Creates the day directory as a side effect, so the file returned by a() always sits in
        // an existing directory.
        dir.mkdirs();
        return dir;
    }

    public void a(int maxFileSize) {
        this.d_3 = maxFileSize;
    }

    public void a(String tag) {
        this.c = tag;
    }

    public File[] a(File[] files) {
        Arrays.sort(files, m);
        return files;
    }

    // 删除过期的日期目录
    public void b() {
        if (this.g() != null) {
            File[] dirs = this.g().listFiles(b_3);
            if (dirs != null) {
                for (File dir : dirs) {
                    long dateMs = a(dir);
                    // With the default Long.MAX_VALUE age, no directory is ever old enough; an age
                    // of 86400000 removes any day directory dated more than one day before now.
                    if (System.currentTimeMillis() - dateMs > j()) {
                        TraceUtils.Files.deleteRecursively(dir);
                    }
                }
            }
        }
    }

    public void b(int maxFileCount) {
        this.e_2 = maxFileCount;
    }

    public void b(long flushIntervalMs) {
        this.g = flushIntervalMs;
    }

    public void b(String fileSuffix) {
        this.j = fileSuffix;
    }

    public File[] b(File dir) {
        return dir.listFiles(l);
    }

    public String c() {
        return c;
    }

    public void c(int bufferSize) {
        this.f = bufferSize;
    }

    public void c(long maxAgeMs) {
        this.k = maxAgeMs;
    }

    public void c(File logDir) {
        this.h = logDir;
    }

    public int d() {
        return d_3;
    }

    public void d(int retainCount) {
        this.i = retainCount;
    }

    public int e() {
        return e_2;
    }

    public int f() {
        return f;
    }

    public File g() {
        return h;
    }

    public int h() {
        return i;
    }

    public String i() {
        return j;
    }

    public long j() {
        return k;
    }
}
