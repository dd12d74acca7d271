package com.mellario.appstore.acache;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ICache<K, V> {
    /**
     * Clear the cache.
     */
    void clear();

    /**
     * Returns whether the key is present in the cache.
     * 
     * @param key key whose associated value is to be returned
     * @return return <code>true</code> if a value is associated with the key,
     *         <code>false</code> otherwise
     */
    boolean containsKey(K key);

    /**
     * destroy the cache.
     */
    void destroy();

    /**
     * Returns the cached entries.
     * 
     * @return a set of the entries in the cache. If no objects are in
     *         the cache, an empty set is returned
     */
    Set<Map.Entry<K, CacheEntity<V>>> entrySet();

    /**
     * 清空内存缓存并删除所有缓存文件
     */
    void forcedCleanup();

    /**
     * Returns the value associated with the given key.
     * 
     * @param key key whose associated value is to be returned
     * @return the value stored in the cache with the given key
     */
    CacheEntity<V> get(K key);

    /**
     * get 获取指定key对应的值
     * 
     * @param key
     * @param objects
     * @return
     */
    CacheEntity<V> get(K key, Object... objects);

    /**
     * 获取key对应的缓存
     * 
     * @param key key
     * @return
     */
    CacheEntity<V> get4Memory(K key);

    /**
     * 根据key返回文件对象
     * 
     * @param key 文件唯一名称
     * @return File
     */
    File getFile(K key);

    /**
     * 获取file的大小信息 <br>
     * <p>
     * Description:
     * 
     * @param file
     * @return 单位：byte
     */
    long getFileTotalSize(File file);

    /**
     * Returns the number of cached items.
     * 
     * @return int number of cached items
     */
    int getSize();

    /**
     * 判断该磁盘缓存文件在规定的时间内是否有效
     * 
     * @param key 唯一标示
     * @param timeDuration 有效时间(毫秒)
     * @return 缓存是否有效，true为有效，false为无效
     */
    boolean isCacheEffictive(K key, long timeDuration);

    /**
     * Returns whether a cache entry has expired.
     * 
     * @param key key whose associated value is to be returned
     * @return <code>true</code> if the entry has expired,
     *         <code>false</code> otherwise
     */
    boolean isExpired(K key);

    /**
     * Returns a set of all the keys as defined in <code>Map</code>.
     * 
     * @return a set of the keys
     */
    Set<K> keySet();

    /**
     * Add a new entry into the cache.
     * 
     * @param key key with which the specified value is to be associated
     * @param entry entry to be associated with the specified key
     * @return the entry stored, or null if the cache is full and no
     *         space could be freed
     */
    CacheEntity<V> put(K key, CacheEntity<V> entry);

    /**
     * 将一对key，value映射放到个缓存
     * 
     * @param key key with which the specified value is to be associated
     * @param value the specified value to cache
     * @return 放入的缓存实体，缓存已满且无法腾出空间时返回null
     */
    CacheEntity<V> put(K key, V value);

    /**
     * 将数据放入到缓存中
     * 
     * @param key 唯一标示，用于区分是哪个文件
     * @param value 文件的值
     * @param sdata 原始数据
     * @return
     */
    CacheEntity<V> put(K key, V value, byte[] sdata);

    /**
     * 将一缓存中的数据拷贝到当前缓存
     * 
     * @param map ICache
     */
    void putAll(ICache<K, V> map);

    /**
     * put no cache to disk
     * 
     * @param key
     * @param value
     */
    void putGhost(K key, V value);

    /**
     * Store a new entry in memory only.
     * 
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the entry stored, or null if the cache is full and no
     *         space could be freed
     */
    CacheEntity<V> putm(K key, V value);

    /**
     * it's can override for recycle something before clear().
     */
    void recycle();

    /**
     * Remove an entry from the cache.
     * 
     * @param key key whose mapping is to be removed from the cache
     * @return the value currently mapped to this key, which will be removed
     *         from the cache
     */
    CacheEntity<V> remove(K key);

    /**
     * 删除内存缓存及对应的磁盘文件
     * 
     * @param key key
     * @return
     */
    CacheEntity<V> removeAll(K key);

    /**
     * Returns a collection view of the values contained in this map.
     * The collection is backed by the map, so changes to the map are reflected in
     * the collection, and vice versa.  If the map is modified while an iteration
     * over the collection is in progress (except through the iterator's own
     * <tt>remove</tt> operation, or through the <tt>setValue</tt> operation on a
     * map entry returned by the iterator) the results of the iteration are
     * undefined.  The collection supports element removal, which removes the
     * corresponding mapping from the map, via the <tt>Iterator.remove</tt>,
     * <tt>Collection.remove</tt>, <tt>removeAll</tt>, <tt>retainAll</tt> and
     * <tt>clear</tt> operations.  It does not support the <tt>add</tt> or
     * <tt>addAll</tt> operations.
     * 
     * @return a collection view of the values contained in this map
     */
    Collection<CacheEntity<V>> values();
}
