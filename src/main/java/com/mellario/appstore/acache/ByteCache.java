/*
 * Caches byte arrays keyed by URL strings, on disk as one file per URL named by
 * getFileNameFromUrl. Reading loads the whole file into one array and writing stores only the
 * value bytes, so the sdata argument is not saved. resetFileLastModified refreshes a file's
 * modification time, which restarts the age that disk expiry and isCacheEffictive measure.
 */
package com.mellario.appstore.acache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * key：URL；value：byte[]
 * <p>
 * txt,png,jpg,json等其他类型文件
 */
public class ByteCache extends BaseCache<String, byte[]> {

    /** 版本号 */
    private static final long serialVersionUID = 1L;

    /**
     * @param maxsize
     */
    public ByteCache(int maxsize) {
        super(maxsize);
    }

    /**
     * @see AbsCache#getCacheFileName(Object)
     */
    @Override
    protected String getCacheFileName(String key) {
        return getFileNameFromUrl(key);
    }

    /**
     * @see AbsCache#getCacheValue4Disk(File, Object...)
     */
    @Override
    protected byte[] getCacheValue4Disk(File aFile, Object... objects) {
        byte[] result = null;
        int length;
        BufferedInputStream bis = null;

        // A missing file also reports length 0, so both cases return null, which AbsCache treats
        // as a disk miss.
        if (aFile == null || aFile.length() == 0) { return result; }

        try {
            bis = new BufferedInputStream(new FileInputStream(aFile));
            // The array is sized by the file length and filled by a single read call.
            length = (int) aFile.length();
            result = new byte[length];
            bis.read(result, 0, result.length);
        } catch (Exception e) {
            result = null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e2) {
                }
            }
        }

        return result;
    }

    /**
     * @see AbsCache#putCacheValue2Disk(File, Object, byte[])
     */
    @Override
    protected void putCacheValue2Disk(File cacheFile, byte[] value, byte[] data) {
        BufferedOutputStream bos = null;

        try {
            FileOutputStream fos = new FileOutputStream(cacheFile);
            bos = new BufferedOutputStream(fos);
            // Only value is written; the data argument is not used.
            bos.write(value, 0, value.length);
            bos.flush();

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            // 写入失败时不留下残缺的缓存文件
            cacheFile.delete();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * 重置文件最后修改时间
     * 
     * @param key key
     */
    public void resetFileLastModified(String key) {
        File file = getFile(key);
        if (file != null && file.exists()) {
            // Touching the file restarts its disk age, so getData4Disk and sanitizeDiskCache treat
            // it as freshly written.
            file.setLastModified(System.currentTimeMillis());
        }
    }
}
