/*
 * Ranks earlier lastUsedTime lower, so the eviction scan removes the entry that has gone longest
 * without being read.
 */
package com.mellario.appstore.acache;

/**
 * 当缓存容量满时，移除最后一次使用与当前时间差最大的元素，即没使用的最久的
 */
public class CachePloyLRU<T> implements CachePloy<T> {

    /** 版本号 */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(CacheEntity<T> target, CacheEntity<T> source) {
        return target.lastUsedTime > source.lastUsedTime ? 1 : target.lastUsedTime == source.lastUsedTime ? 0 : -1;
    }
}
