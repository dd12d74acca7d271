/*
 * Writes a network stream to a file while posting progress messages, checks the file's length and
 * MD5, and moves a temporary file into place. downloadFile writes to the name plus ".temp" through
 * writeStream and only then renames it over the target, so a failed write leaves any earlier
 * target file untouched. verifyFile is called separately afterwards. Failures surface as
 * PayException with codes 3 to 7.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadUtil {
    private static Logger log = Logger.forTag("[DownloadUtil]");

    /**
     * Creates missing parent directories too and returns the File whether or not creation
     * succeeded.
     */
    public static File ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * path is joined to fileName as a plain string, so it must end with a separator for path +
     * fileName to name the destination.
     */
    public static void writeStream(Context context, String path,
            Boolean isInternal, String fileName, InputStream in, long size,
            Handler handler) throws PayException {
        PayException exception = null;

        FileOutputStream fileOut = null;
        long count = 0;
        long next = 0;
        int num = 0;

        try {
            ensureDir(path);

            File dstFile = new File(path + fileName);

            if (dstFile.exists()) {
                dstFile.delete();
            }

            dstFile.createNewFile();

            // With isInternal the bytes go to the app's private files directory through
            // openFileOutput, while dstFile under path is still deleted and recreated empty.
            if (isInternal) {
                fileOut = context
                        .openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                fileOut = new FileOutputStream(dstFile);
            }

            byte[] pkgBuf = new byte[2048];

            while ((num = in.read(pkgBuf)) != -1) {
                fileOut.write(pkgBuf, 0, num);
                count += num;
                next += num;

                // Sends a progress message (what = 1, arg1 = percent) after each 10 KB written and
                // on every read once count reaches size. For example, size 50000 and count 20480
                // give arg1 = 2048000 / 50000 = 40. A size of 0 makes the division throw, which
                // becomes code 4.
                if (next >= 1024 * 10 || count >= size) {
                    next = 0;

                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) ((count) * 100 / size);
                        handler.sendMessage(msg);
                    }
                }
            }

            fileOut.flush();
        } catch (Exception e) {
            exception = new PayException(4,
                    "下载文件失败：写文件异常，请稍后再试！:" + e.getMessage());
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Exception e) {
                    // A close failure replaces any earlier exception with its own code-4 error.
                    exception = new PayException(4,
                            "下载文件失败：写文件异常，请稍后再试！:" + e.getMessage());
                }
            }
        }

        // Thrown after the finally block so that the stream has been closed first.
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * A size of 0 skips the length check; the MD5 comparison uses String.equals, so case must
     * match what PayUtils.md5File returns.
     */
    public static void verifyFile(String path, long size, String md5)
            throws PayException {
        if (path == null || md5 == null) {
            throw new PayException(5,
                    "检查文件异常：文件不存在，请稍后再试！");
        }

        File file = new File(path);

        if (!file.exists()) {
            throw new PayException(5,
                    "检查文件异常：文件不存在，请稍后再试！");
        }

        if (size != 0 && file.length() != size) {
            throw new PayException(6,
                    "检查文件异常：文件长度不符，请稍后再试！");
        }

        if (md5 != null) {
            String hash = PayUtils.md5File(path);

            if (!hash.equals(md5)) {
                throw new PayException(7,
                        "检查文件异常：md5不符，请稍后再试！");
            }
        }
    }

    /**
     * Deletes the target first so the rename does not meet an existing file; returns false when
     * oldPath is missing or the rename fails.
     */
    private static boolean replaceFile(String newPath, String oldPath) {
        boolean flag = false;
        File file = new File(newPath);
        File fileFrom = new File(oldPath);

        if (!fileFrom.exists()) {
            flag = false;
        } else {
            if (file.exists()) {
                file.delete();
            }

            flag = fileFrom.renameTo(file);
        }

        return flag;
    }

    public static void downloadFile(Context context, String path,
            Boolean isInternal, String fileName, InputStream in, long size,
            Handler handler) throws PayException {
        if (in == null) {
            throw new PayException(3,
                    "下载文件失败：获取不到源数据，请稍后再试！");
        }

        String tempFileName = fileName + ".temp";
        writeStream(context, path, isInternal, tempFileName, in, size, handler);
        // The boolean from replaceFile is not checked, so downloadFile returns normally either
        // way.
        replaceFile(path + fileName, path + tempFileName);
    }
}
