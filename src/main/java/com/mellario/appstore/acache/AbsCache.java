/*
 * Two-tier cache: an in-memory map from K to CacheEntity, optionally backed by one file per key in
 * a cache folder. The constructor reads the device's RAM size and picks the map: a Guava
 * soft-value map with 30-second write expiry on low-memory devices, otherwise a ConcurrentHashMap.
 * put makes room (first purging expired entries, then evicting one entry chosen by the CachePloy),
 * stores the entry and, when disk is on, queues a file write on a static single-thread executor
 * through the subclass hook putCacheValue2Disk. get falls back from memory to disk through
 * getCacheValue4Disk and copies disk hits back into memory only. setCacheFolder must run first for
 * any disk I/O, since it sets cacheFolder and creates the executor; validTime of -1 means nothing
 * expires, in memory or on disk.
 */
package com.mellario.appstore.acache;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.common.cache.CacheBuilder;
import com.mellario.appstore.acache.utils.FileUtils;
import com.mellario.appstore.acache.utils.MapUtils;
import com.mellario.appstore.acache.utils.SerializeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.util.StringUtils;

/**
 * 缓存容器基类，支持内存缓存与磁盘缓存
 */
public abstract class AbsCache<K, V> implements ICache<K, V>, ISerializeCache, Serializable {

    /** 版本号 */
    private static final long   serialVersionUID    = 1L;
    /** 线程池 */
    private static ExecutorService threadPool = null;
    /** 线程池创建锁 */
    private static final byte[] lock                = new byte[0];

    /** 缓存插入时的淘汰策略策略 */
    CachePloy<V> ploy = null;

    /** 缓存有效期默认为永久有效 */
    private long validTime = -1L;
    /** 默认的map大小 */
    protected static final int  DEFAULT_MAX_SIZE    = 64;

    /**
     * 用于缓存自定义的缓存类
     */
    protected Map<K, CacheEntity<V>> cache          = null;

    /** 缓存命中计数 */
    protected AtomicLong        hitCount            = new AtomicLong(0);

    /** 没命中计数 */
    protected AtomicLong        missCount           = new AtomicLong(0);

    /** 日志说明 */
    protected static final String TAG               = "[Cache]";
    /** 网络状态 */
    private boolean             networkState        = true;
    /** 磁盘读写状态 */
    private boolean             diskEnabled         = true;

    /** 存放文件的路径 */
    private String              cacheFolder         = null;
    /** 缓存文件夹名 */
    private String              cacheFolderName     = null;
    /** 缓存根目录 */
    private File                root                = null;

    /** maxSize */
    private final int           maxSize;

    /** IRecycleListener */
    private IRecycleListener<V> recycleListener     = null;

    /**
     * 默认最大缓存大小
     */
    public AbsCache() {
        // Delegates with DEFAULT_MAX_SIZE, so put starts making room once 64 entries are held.
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Sets the capacity, the FIFO ploy and permanent validity, then picks the backing map; a
     * maxSize of zero or less is rejected before any state is set.
     */
    public AbsCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxsize not be less than or equal to 0");
        }

        this.maxSize = maxSize;
        this.ploy = new CachePloyFIFO<V>();
        this.validTime = -1L;

        // low memory (<= 256MB): 1
        // otherwise: 2
        int concurrencyLevel = 0;
        // getRamSize gives total RAM in MB, or -1 when it is unknown; -1 falls into the else
        // branch, so an unknown size gets level 2 and a ConcurrentHashMap. Example: 200 MB gives
        // level 1, 512 MB gives level 2.
        int ramSize = getRamSize();
        if (ramSize > 0 && ramSize <= 256) {
            concurrencyLevel = 1;
        } else {
            concurrencyLevel = 2;
        }

        if (concurrencyLevel == 1) {
            // Values here are softly referenced and dropped 30 seconds after being written,
            // whatever validTime is, so entries can vanish before capacity or expiry removes them.
            this.cache = CacheBuilder.newBuilder().initialCapacity(maxSize)
                    .concurrencyLevel(concurrencyLevel).softValues()
                    .expireAfterWrite(30, TimeUnit.SECONDS).<K, CacheEntity<V>>build().asMap();
        } else {
            // The initial capacity does not bound the map; the size limit is enforced only by put.
            // ConcurrentHashMap rejects null keys and null values.
            this.cache = new ConcurrentHashMap(maxSize);
        }

        Log.i(TAG, "MapMaker concurrencyLevel:" + concurrencyLevel + ", this.cache ?"
                + (this.cache != null));
    }

    /**
     * 判断cacheFolder是否存在
     */
    private void checkFolder() {
        // Creates the folder and any missing parents when it is absent; the disk writer calls this
        // after a failed first write.
        File cacheFolderFile = new File(cacheFolder);
        if (cacheFolderFile == null || !cacheFolderFile.exists()) {
            cacheFolderFile.mkdirs();
        }
    }

    /**
     * 检测存储空间剩余大小
     * 
     * @return
     */
    private synchronized boolean checkStorageRom(File cacheDir) {
        // 获取剩余磁盘空间大小
        StatFs sf = new StatFs(cacheDir.getAbsolutePath());
        // Free bytes = block size × available blocks, with both widened to long before
        // multiplying.
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();

        // 单位为Byte
        long availableSize = blockSize * availCount;
        // The threshold is 15 MB, i.e. 15,728,640 bytes; with 4096-byte blocks at least 3840 free
        // blocks are needed.
        if ((15 * 1024 * 1024) <= availableSize) { return true; }

        return false;
    }

    /**
     * 读取缓存文件
     * 
     * @param key 缓存的key
     * @return 返回值
     */
    private V getData4Disk(K key, Object... objects) {
        V result = null;
        // Returns null when disk I/O is off, the file is absent, it has expired or any exception
        // occurs. A file whose age is at least validTime is deleted. Example: validTime 60000 and
        // a file modified 90 s ago gives 90000 >= 60000, so it is deleted.
        if (isCanOpt2Disk()) {
            try {
                File cacheFile = new File(getDiskFileFullPath(key));
                if (cacheFile != null && cacheFile.exists()) {
                    // 判断文件修改时间是否大于默认缓存时间
                    long enterTime = cacheFile.lastModified();
                    if ((System.currentTimeMillis() - enterTime) >= validTime && validTime != -1) {
                        // 过期删除文件
                        deleteFile(key);
                    } else {
                        result = getCacheValue4Disk(cacheFile, objects);
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 获取磁盘缓存全路径
     * 
     * @param key key
     * @return 全路径
     */
    private String getDiskFileFullPath(K key) {
        // Path is cacheFolder + separator + the subclass's file name for the key; callers check
        // isCanOpt2Disk before using it.
        StringBuilder sb = new StringBuilder().append(cacheFolder).append(File.separator)
                .append(getCacheFileName(key));
        return sb.toString();
    }

    /**
     * 得到cacheFolder路径
     * 
     * @param context Context
     * @return File
     */
    private File getDiskTarget(Context context) {
        // Prefers mounted external storage with at least 15 MB free, then the app's internal cache
        // dir under the same check; returns null when neither qualifies.
        File sdcard = getSDCardDirectory();
        File root = null;
        if (sdcard != null && checkStorageRom(sdcard)) {
            root = sdcard;
        } else {
            File cachedir = context.getCacheDir();
            if (cachedir != null && checkStorageRom(cachedir)) {
                root = cachedir;
            }
        }
        return root;
    }

    /**
     * 获取内存大小
     * 
     * @return 内存大小 MB
     */
    private static int getRamSize() {
        BufferedReader localBufferedReader = null;
        try {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            localBufferedReader = new BufferedReader(localFileReader);
            // Only the first line of /proc/meminfo is read, in the form "MemTotal: <n> kB"; the
            // second token divided by 1024 gives MB, e.g. "MemTotal: 2048000 kB" becomes 2000.
            // Only IOException is caught here.
            return Integer.valueOf(localBufferedReader.readLine().split("\\s+")[1]) / 1024;
        } catch (IOException e) {
            if (null != localBufferedReader) {
                try {
                    localBufferedReader.close();
                } catch (IOException e1) {
                }
            }
        } finally {
            if (null != localBufferedReader) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return -1;
    }

    /**
     * 获取sdcard目录
     * 
     * @return File
     */
    private static File getSDCardDirectory() {
        // Returns the external storage directory only in the MEDIA_MOUNTED state; any other state,
        // or any exception, gives null.
        boolean sdCardExist = false;
        try {
            sdCardExist = Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
            if (sdCardExist) {
                return Environment.getExternalStorageDirectory();
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * 是否可读写磁盘
     * 
     * @return
     */
    private boolean isCanOpt2Disk() {
        // Needs a folder set by setCacheFolder and diskEnabled; getFile can change diskEnabled on
        // later calls.
        return cacheFolder != null && diskEnabled;
    }

    /**
     * With validTime -1 nothing expires, not even a null entry. Otherwise a null entry or null
     * data counts as expired, as does a flagged entry that isn't forever, or one older than
     * validTime. Example: validTime 5000 and enterTime 10000 at now 15001 gives 15000 < 15001, so
     * it is expired.
     */
    private boolean isExpired(CacheEntity<V> entry) {
        return validTime != -1 && (entry == null || entry.getData() == null || (entry.isExpired && !entry.isForever) || (entry.enterTime + validTime) < System
                .currentTimeMillis());
    }

    /**
     * 将key加入到cache中
     * 
     * @param key key - with which the specified value is to be associated
     * @param entry entry to be associated with the specified key
     */
    private CacheEntity<V> put(K key, CacheEntity<V> entry, final boolean toDisk) {
        // When full, and under the instance lock, expired entries are purged first, and the ploy
        // evicts one only if none were purged; if nothing could be freed, null is returned and
        // nothing is stored. The size test ignores whether the key is already present, so
        // replacing a key in a full cache also frees a slot.
        if (cache.size() >= maxSize) {
            synchronized (this) {
                if (removeExpired() <= 0 && executionCacheFullPloy() == null) {
                    return null;
                }
            }
        }
        // enterTime is reset on every put, including for caller-supplied entities, so FIFO/FILO
        // order and memory expiry count from the latest put.
        entry.enterTime = System.currentTimeMillis();
        cache.put(key, entry);

        // The write runs later on the one shared executor, so writes from all caches run one at a
        // time in submission order, and put returns before the file exists.
        if (toDisk && isCanOpt2Disk()) {
            final CacheEntity<V> value = entry;
            // Disk cache writer
            threadPool.execute(new Runnable() {
                public void run() {
                    File cacheFile = new File(getDiskFileFullPath(key));

                    try {
                        // An existing file is deleted first so that createNewFile can succeed; if
                        // createNewFile returns false, nothing is written.
                        if (cacheFile != null && cacheFile.exists()) {
                            // 如果存在先删除
                            cacheFile.delete();
                        }
                        // 保存到磁盘
                        if (cacheFile.createNewFile()) {
                            putCacheValue2Disk(cacheFile, value.getData(), value.sdata);
                        }
                    } catch (Exception e) {
                        // 尝试检查是否创建目录
                        checkFolder();
                        // The folder may have been removed since setup: it is recreated and the
                        // write is retried once, and the warning is logged whether or not the
                        // retry succeeds.
                        try {
                            if (cacheFile.createNewFile()) {
                                putCacheValue2Disk(cacheFile, value.getData(), value.sdata);
                            }
                        } catch (Exception e2) {
                        }

                        Log.w(TAG,
                                "Failed to write the cache file."
                                        + "key:" + key.toString() + ",error msg:" + e.getMessage());
                    }
                }
            });
        }
        return entry;
    }

    private CacheEntity<V> put(K key, V value, final boolean toDisk) {
        CacheEntity<V> entry = new CacheEntity<V>();
        entry.setData(value);
        // isForever is fixed from validTime at put time; a later setValidTime does not change it
        // on existing entities.
        entry.isForever = validTime == -1L ? true : false;

        return put(key, entry, toDisk);
    }

    /**
     * 扫描缓存目录，清理超出有效时间的缓存文件
     */
    private void sanitizeDiskCache() {
        // Deletes files whose age is at least validTime, does nothing when validTime is -1, and
        // swallows every exception.
        try {
            File cacheFolderFile = new File(cacheFolder);
            File[] lstCachePath = cacheFolderFile.listFiles();
            if (lstCachePath != null) {
                for (File cacheFilePath : lstCachePath) {
                    // 跳过不存在的文件
                    if (cacheFilePath != null && cacheFilePath.exists()) {
                        long enterTime = cacheFilePath.lastModified();

                        if (AbsCache.this.validTime != -1) {
                            if ((System.currentTimeMillis() - enterTime) >= AbsCache.this.validTime) {
                                cacheFilePath.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 对已命中的缓存进行设置，为了实现各种缓存策略
     * 
     * @param ce 命中的缓存实体
     */
    private synchronized void setUsed(CacheEntity<V> ce) {
        if (ce != null) {
            // Updates the usage count and last-use time that the LFU and LRU ploys compare; a null
            // entity is ignored.
            ce.incrementUsedCount();
            ce.lastUsedTime = System.currentTimeMillis();
        }
    }

    /**
     * 清理所有数据
     */
    public void clear() {
        cache.clear();
    }

    /**
     * 判断指定的key键对应的值是否存在
     * 
     * @param key key - with which the specified value is to be associated
     * @return <code>true</code> if the specified key matches in equality to a key stored in the
     *         cache, <code>false</code> otherwise
     */
    public boolean containsKey(K key) {
        // False for a key that is present but expired, although the entry stays in the map until
        // something purges it.
        return cache.containsKey(key) && !isExpired(key);
    }

    /**
     * 删除文件
     * 
     * @param key key
     * @return
     */
    public boolean deleteFile(K key) {
        // Returns true when disk I/O is off or FileUtils reports the delete as done; false only
        // when FileUtils reports a failure.
        if (isCanOpt2Disk()) {
            String filePath = getDiskFileFullPath(key);
            if (!StringUtils.isEmpty(filePath)) {
                boolean isDeleted = FileUtils.deleteFile(filePath);
                if (!isDeleted) {
                    Log.e(TAG, "delete file fail, path is " + filePath);
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean deserializationCache(final String targetFile) {
        // Merges the deserialized map into the current one, with no capacity or expiry check, and
        // overwrites existing keys. Returns false for a null or empty result.
        Object resultObj = SerializeUtils.deserialization(targetFile);
        boolean success = false;
        if (resultObj != null) {
            Map<K, CacheEntity<V>> map = (Map<K, CacheEntity<V>>) resultObj;
            if (map != null && map.size() != 0) {
                cache.putAll(map);
                success = true;
            }
        }
        return success;
    }

    /**
     * 清理内存缓存，并在后台清理过期的磁盘缓存文件
     */
    public void destroy() {
        // Memory is cleared at once; only expired disk files are removed, in the background, so
        // files still valid survive, unlike with forcedCleanup.
        clear();
        if (isCanOpt2Disk()) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    sanitizeDiskCache();
                }
            });
        }
    }

    /**
     * 获取当前缓存无过期数据
     * 
     * @return
     */
    public Set<Map.Entry<K, CacheEntity<V>>> entrySet() {
        // Purges expired entries, then returns the live view of the backing map.
        removeExpired();
        return cache.entrySet();
    }

    /**
     * 缓存资源被逻辑定义为定量值（根据对象个数） 缓存达到容量的策略
     * 
     * @return 被删除的元素的值
     */
    protected CacheEntity<V> executionCacheFullPloy() {
        // Linear scan that keeps the entry the ploy ranks lowest; on ties the first one seen in
        // iteration wins. Example with FIFO: enterTimes 100, 50 and 70 remove the entry with 50.
        // The listener is told before removal, and null is returned for an empty map.
        CacheEntity<V> target = null;
        K key = null;
        if (!MapUtils.isEmpty(cache)) {
            for (Map.Entry<K, CacheEntity<V>> entry : cache.entrySet()) {
                if (entry != null) {
                    if (target == null) {
                        target = entry.getValue();
                        key = entry.getKey();
                    } else {
                        if (ploy.compare(entry.getValue(), target) < 0) {
                            target = entry.getValue();
                            key = entry.getKey();
                        }
                    }
                }
            }

            if (key != null) {
                if (recycleListener != null) {
                    recycleListener.remove(target.data);
                }
                cache.remove(key);
            }
        }
        return target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forcedCleanup() {
        clear();
        // Deletes every entry in the folder, whatever its age, as long as a folder path has been
        // set, even when diskEnabled is false.
        if (!StringUtils.isBlank(cacheFolder)) {
            try {
                File cacheFolderFile = new File(cacheFolder);
                File[] lstCachePath = cacheFolderFile.listFiles();
                if (lstCachePath != null) {
                    for (File cacheFilePath : lstCachePath) {
                        if (cacheFilePath != null && cacheFilePath.exists()) {
                            cacheFilePath.delete();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取指定key对应的值
     * 
     * @param key key whose associated value is to be returned
     * @return 如果指定键，返回指定的值映射否则返回 null
     */
    public CacheEntity<V> get(K key) {
        // A memory hit is a present, unexpired entry. Otherwise the disk is tried: a disk hit
        // counts as a hit and is put back in memory without a disk write, and the result is null
        // if that put can't free room. A miss returns an empty entity, not null, so callers must
        // test getData().
        CacheEntity<V> e = cache.get(key);
        if (isExpired(e) || e == null) {
            // 尝试访问缓存文件
            V result = getData4Disk(key);
            if (result != null) {
                hitCount.incrementAndGet();
                // e here is the stale or null memory entity, not the one put below, so the new
                // entity starts with zeroed usage.
                setUsed(e);
                // 回写到内存缓存
                e = put(key, result, false);
            } else {
                missCount.incrementAndGet();
                e = new CacheEntity<V>();
            }
        } else {
            hitCount.incrementAndGet();
            setUsed(e);
        }
        return e;
    }

    /**
     * get 获取指定key对应的值
     * 
     * @param key
     * @param objects
     * @return
     */
    @SuppressWarnings("unchecked")
    public CacheEntity<V> get(K key, Object... objects) {
        // Same flow as get(key), except the extra arguments are passed on to getCacheValue4Disk.
        CacheEntity<V> e = cache.get(key);
        if (isExpired(e) || e == null) {
            // 尝试访问缓存文件
            V result = getData4Disk(key, objects);
            if (result != null) {
                hitCount.incrementAndGet();
                setUsed(e);
                // 回写到内存缓存
                e = put(key, result, false);
            } else {
                missCount.incrementAndGet();
                e = new CacheEntity<V>();
            }
        } else {
            hitCount.incrementAndGet();
            setUsed(e);
        }

        return e;
    }

    /**
     * 获取key对应的缓存
     * 
     * @param key key
     * @return
     */
    public CacheEntity<V> get4Memory(K key) {
        CacheEntity<V> e = cache.get(key);
        // Never reads the disk; a miss returns null and does not increment missCount.
        if (isExpired(e) || e == null) {
            e = null;
        } else {
            hitCount.incrementAndGet();
            setUsed(e);
        }
        return e;
    }

    /**
     * 获取存放数据的文件名
     * 
     * @param key key
     * @return 文件名
     */
    protected abstract String getCacheFileName(K key);

    /**
     * 得到缓存的值
     * 
     * @param aFile aFile
     * @return 值
     */
    protected abstract V getCacheValue4Disk(File aFile, Object... objects);

    /**
     * 根据key返回文件对象
     * 
     * @param key 文件唯一名称
     * @return File
     */
    public File getFile(K key) {
        // Returns null when no folder is set. Otherwise it refreshes diskEnabled from the folder's
        // existence, creating the folder if needed; the returned file itself may not exist.
        if (StringUtils.isBlank(cacheFolder)) {
            return null;
        } else {
            File file = new File(cacheFolder);
            diskEnabled = file.exists();
            if (!diskEnabled) {
                diskEnabled = file.mkdirs();
            }
            return new File(file, getCacheFileName(key));
        }
    }

    /**
     * 将url转换为合法文件名
     * 
     * @param url http地址
     * @return 命名
     */
    protected String getFileNameFromUrl(String url) {
        if (!StringUtils.isBlank(url)) {
            return url.replaceAll("[.:/,%?&= ]", "+").replaceAll("[+]+", "+");
        } else {
            return url;
        }
    }

    /**
     * 获取file的大小信息 <br>
     * <p>Description:
     * @param file
     * @return 单位：byte
     */
    public long getFileTotalSize(File file) {
        // Sums file lengths recursively, so a directory counts as the total of its contents; a
        // null or missing file gives 0.
        long size = 0;
        if (file != null && file.exists()) {
            // 文件
            if (file.isFile()) {
                size = file.length();
            } else if (file.isDirectory()) {
                // 文件夹
                File[] files = file.listFiles();
                if (files != null) {
                    for (File item : files) {
                        size = size + getFileTotalSize(item);
                    }
                }
            }
        }

        return size;
    }

    /**
     * 获取缓存命中的次数
     * 
     * @return 缓存命中次数
     */
    public long getHitCount() {
        return hitCount.get();
    }

    /**
     * 获取命中率
     * 
     * @return 缓存命中率
     */
    public synchronized double getHitRate() {
        long total = hitCount.get() + missCount.get();
        // Hits over all counted lookups, or 0 before any lookup; e.g. 3 hits and 1 miss give 0.75.
        // clear does not reset the counters.
        return total == 0 ? 0 : (double) hitCount.get() / total;
    }

    /**
     * 获取缓存没命中计数
     * 
     * @return 缓存没命中次数
     */
    public long getMissCount() {
        return missCount.get();
    }

    /**
     * 获取添加到缓存中元素的数量
     * 
     * @return 元素数量
     */
    public int getSize() {
        // Expired entries are purged first, so the count excludes them.
        removeExpired();
        return cache.size();
    }

    /**
     * 是否可用网络
     * 
     * @return
     */
    boolean isAvailableNetwork() {
        return networkState;
    }

    @Override
    public boolean isCacheEffictive(K key, long timeDuration) {
        // True when the key's file exists and was modified less than timeDuration ago; e.g. a file
        // 30 s old with timeDuration 60000 is true. On true, the memory entry is dropped so that a
        // later get reads the disk copy.
        File file = getFile(key);
        boolean result = (file != null && file.exists()
                && System.currentTimeMillis() - file.lastModified() < timeDuration);
        if (result) {
            this.remove(key);
        }
        return result;
    }

    /**
     * 根据key判定缓存是否过期
     * 
     * @param key key
     * @return true过期，false未过期
     */
    public boolean isExpired(K key) {
        // With a permanent cache even an absent key is not expired; otherwise an absent key yields
        // a null entity, which counts as expired.
        if (validTime == -1L) { // 为永久缓存
            return false;
        }

        CacheEntity<V> ce = cache.get(key);
        return isExpired(ce);
    }

    /**
     * 返回key集合
     * 
     * @return 所有key的Set对象
     */
    public Set<K> keySet() {
        removeExpired();
        return cache.keySet();
    }

    /**
     * 将key， 值放到缓存
     * 
     * @param key key with which the specified value is to be associated
     * @param entry entry to be associated with the specified key
     */
    public CacheEntity<V> put(K key, CacheEntity<V> entry) {
        // The public put overloads always request a disk write.
        return put(key, entry, true);
    }

    public CacheEntity<V> put(K key, V value) {
        return put(key, value, true);
    }

    /**
     * 将数据放入到缓存中
     * 
     * @param key 唯一标示，用于区分是哪个文件
     * @param value 文件的值
     * @param sdata 支持原始数据文件的保存
     * @return
     */
    public CacheEntity<V> put(K key, V value, byte[] sdata) {
        CacheEntity<V> entry = new CacheEntity<V>();
        entry.setData(value);
        // sdata stays with the entity and reaches putCacheValue2Disk as its third argument.
        entry.sdata = sdata;
        entry.isForever = validTime == -1L ? true : false;

        return put(key, entry, true);
    }

    /**
     * 将一缓存中的数据拷贝到当前缓存
     * 
     * @param map ICache
     */
    public void putAll(ICache<K, V> map) {
        // Only values are copied, each as a new entity with a disk write, so the source's
        // timestamps and counts are lost; a put that can't make room skips that entry silently.
        for (Map.Entry<K, CacheEntity<V>> entry : map.entrySet()) {
            if (entry != null) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 将文件缓存到磁盘
     * 
     * @param cacheFile 缓存文件
     * @param value 文件的值
     * @param data
     */
    protected abstract void putCacheValue2Disk(File cacheFile, V value, byte[] data);

    /**
     * put no cache to disk
     * 
     * @param key
     * @param value
     */
    @Override
    public void putGhost(K key, V value) {
        // The queued disk write still runs after the memory entry is removed, so the value ends up
        // on disk only; the put can still evict another entry when the cache is full.
        put(key, value);
        remove(key);
    }

    /**
     * 将数据仅放入内存缓存，不写入磁盘
     * 
     * @param aKey key
     * @param aValue 值
     * @return 放入的缓存实体
     */
    public CacheEntity<V> putm(K aKey, V aValue) {
        return put(aKey, aValue, false);
    }

    /**
     * 回收缓存，减少开销
     */
    public void recycle() {
        // Only the memory map is cleared; counters and files stay.
        clear();
    }

    /**
     * 移除旧元素，当缓存的元素存在则移除
     * 
     * @param key key with which the specified value is associated
     * @return 旧的元素值，如果没有，则为null
     */
    public CacheEntity<V> remove(K key) {
        return cache.remove(key);
    }

    /**
     * 删除内存缓存及对应的磁盘文件
     * 
     * @param aKey key
     * @return
     */
    public CacheEntity<V> removeAll(K aKey) {
        // The file is deleted synchronously before the memory entry is removed.
        deleteFile(aKey);
        return remove(aKey);
    }

    /**
     * 移除过期数据
     * 
     * @return 过期数据总数
     */
    synchronized protected int removeExpired() {
        int expiredCount = 0;
        if (validTime != -1L) {
            // Both backing maps are concurrent maps whose iterators tolerate removal through the
            // map during the loop. The method returns 0 when validTime is -1.
            for (Map.Entry<K, CacheEntity<V>> entry : cache.entrySet()) {
                if (entry != null) {
                    CacheEntity<V> v = entry.getValue();
                    if (isExpired(v)) {
                        cache.remove(entry.getKey());
                        expiredCount++;
                    }
                }
            }
        }
        return expiredCount;
    }

    /**
     * 将映射关系序列化到指定文件
     * 
     * @param targetFile 所要保存的文件路径
     */
    public synchronized void serializationCache(String targetFile) {
        // Nothing is written for an empty cache, so any older file at targetFile is left as it is.
        if (cache != null && cache.size() > 0) {
            SerializeUtils.serialization(targetFile, cache);
        }
    }

    /**
     * 设置缓存文件根目录
     * 
     * @param context Context
     * @param cacheDir 根目录，为null时自动选择
     * @param cacheFolderName 缓存文件夹名
     */
    public synchronized void setCacheFolder(Context context, File cacheDir, String cacheFolderName) {
        // A blank folder name is ignored. An explicit cacheDir is used as the root, otherwise
        // getDiskTarget picks one. Only when the folder exists or can be created is cacheFolder
        // set and the shared executor created, once, under the static lock.
        if (!StringUtils.isBlank(cacheFolderName)) {
            this.cacheFolderName = cacheFolderName;
            root = cacheDir == null ? getDiskTarget(context) : cacheDir;
            File file = new File(root, cacheFolderName);
            diskEnabled = file.exists();
            if (!diskEnabled) {
                diskEnabled = file.mkdirs();
            }
            if (diskEnabled) {
                this.cacheFolder = file.getAbsolutePath();
                Log.i(TAG, "缓存文件保存的路径:" + this.cacheFolder);
                if (threadPool == null) {
                    synchronized (lock) {
                        if (threadPool == null) {
                            threadPool = Executors.newSingleThreadExecutor();
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置缓存文件根目录
     * 
     * @param context Context
     * @param cacheFolderName 缓存文件夹名
     */
    public synchronized void setCacheFolder(Context context, String cacheFolderName) {
        // Passes null so that the root is chosen automatically.
        setCacheFolder(context, null, cacheFolderName);
    }

    /**
     * 设置移除最旧数据的逻辑，默认为FIFO法
     * 
     * @see CachePloyFIFO
     * @param aPloy the ploy to set
     */
    public void setCachePloy(CachePloy<V> aPloy) {
        // A null ploy is ignored and the current one is kept.
        if (aPloy != null) {
            this.ploy = aPloy;
        }
    }

    /**
     * 当网络发现改变时通知
     */
    public void setNetworkChanged(Context context, boolean networkstate) {
        // Only records the flag that isAvailableNetwork returns; context is not used.
        this.networkState = networkstate;
    }

    public void setRecycleListener(IRecycleListener<V> recycleListener) {
        this.recycleListener = recycleListener;
    }

    /**
     * 当插入sdcard时通知
     */
    public void setSdcardChanged(Context context, boolean inserted) {
        // Retries folder setup only while no root has been chosen; the inserted flag is not read.
        if (root == null) {
            setCacheFolder(context, cacheFolderName);
        }
    }

    /**
     * 设置缓存的有效时间
     * 
     * @param validTime 根据情况设定
     */
    public void setValidTime(long validTime) {
        // Zero or negative values mean permanent (-1). Positive values are milliseconds, since
        // they are compared with currentTimeMillis differences.
        if (validTime <= 0) {
            this.validTime = -1L;
        } else {
            this.validTime = validTime;
        }
    }

    /**
     * 获取缓存可见元素集合
     * 
     * @return 可见元素的集合实例
     */
    public Collection<CacheEntity<V>> values() {
        removeExpired();
        return cache.values();
    }

    /**
     * Receives the data of an entry evicted by executionCacheFullPloy; it isn't called on expiry,
     * remove or clear.
     */
    public static interface IRecycleListener<V> {
        public void remove(V value);
    }
}
