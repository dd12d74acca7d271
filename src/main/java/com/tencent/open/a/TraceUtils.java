/*
 * Groups small helpers: a bit-set test, a SimpleDateFormat factory, recursive deletion, and
 * external storage checks that measure space through StatFs into a StorageInfo record.
 */
package com.tencent.open.a;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;

/** 内部及辅助类 */
public class TraceUtils
{

    // 判断 flagset 是否包含 flags 的全部位
    public static final class Bits
    {
        public static final boolean hasAll(int flagset, int flags) {
            // True only when every bit of flags is set in flagset: flagset 6 with flags 4 is true,
            // and with flags 5 it is false. Flags 0 always gives true.
            return flags == (flagset & flags);
        }
    }

    public static final class Dates
    {
        public static SimpleDateFormat newFormat(String pattern) {
            return new SimpleDateFormat(pattern);
        }
    }

    public static final class Files
    {
        // 递归删除文件或目录
        public static boolean deleteRecursively(File file) {

            boolean ret = false;

            if (file != null) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        // A file that cannot be deleted now is scheduled for deletion on JVM exit
                        // and reported as false.
                        file.deleteOnExit();
                    } else {
                        ret = true;
                    }
                } else if (file.isDirectory()) {
                    for (File child : file.listFiles()) {
                        // Children are removed first because a directory must be empty before
                        // delete succeeds. Their results are ignored, and only the directory's own
                        // delete decides the return value.
                        deleteRecursively(child);
                    }
                    ret = file.delete();
                }
            }

            return ret;
        }
    }

    public static final class Storage
    {

        // 外部存储是否已挂载（包括只读）
        public static boolean isMounted() {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }

        public static StorageInfo getExternalInfo() {
            // Returns null when external storage is not mounted, so callers must check for null
            // before reading sizes.
            return !isMounted() ? null : StorageInfo.measure(Environment
                    .getExternalStorageDirectory());
        }
    }

    // 存储空间信息：总字节数与可用字节数
    public static class StorageInfo
    {
        private File dir;

        private long totalBytes;

        private long availableBytes;

        public static StorageInfo measure(File dir) {
            StorageInfo ret = new StorageInfo();
            ret.setDir(dir);
            @SuppressWarnings("deprecation")
            StatFs stat = new StatFs(dir.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            long availableBlockCount = stat.getAvailableBlocks();
            // Sizes are block counts times block size, computed in long: 1000 blocks of 4096 bytes
            // give 4096000 bytes.
            ret.setTotalBytes(blockCount * blockSize);
            ret.setAvailableBytes(availableBlockCount * blockSize);
            return ret;
        }

        public File getDir() {
            return dir;
        }

        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public void setDir(File dir) {
            this.dir = dir;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public void setAvailableBytes(long availableBytes) {
            this.availableBytes = availableBytes;
        }

        public long getAvailableBytes() {
            return availableBytes;
        }

        @Override
        public String toString() {
            // Prints available bytes before total bytes.
            return String.format("[%s : %d / %d]", getDir().getAbsolutePath(),
                    getAvailableBytes(), getTotalBytes());
        }
    }
}
