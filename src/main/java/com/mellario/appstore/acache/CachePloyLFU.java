/*
 * Ranks lower usedCount lower, so the eviction scan removes the entry read least often.
 */
package com.mellario.appstore.acache;

/**
 * 当缓存容量满时，移除使用次数最少的元素
 */
public class CachePloyLFU<T> implements CachePloy<T> {

    /** 版本号 */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(CacheEntity<T> target, CacheEntity<T> source) {
        return target.usedCount > source.usedCount ? 1 : target.usedCount == source.usedCount ? 0 : -1;
    }
}
