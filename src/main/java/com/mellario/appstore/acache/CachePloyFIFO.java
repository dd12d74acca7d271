/*
 * Ranks earlier enterTime lower, so the eviction scan removes the oldest-put entry; e.g. 50 ranks
 * below 70.
 */
package com.mellario.appstore.acache;

/**
 * 当缓存容量满时，移除最先进入的元素，默认策略
 */
public class CachePloyFIFO<T> implements CachePloy<T> {

    /** 版本号 */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(CacheEntity<T> target, CacheEntity<T> source) {
        return target.enterTime > source.enterTime ? 1 : target.enterTime == source.enterTime ? 0 : -1;
    }
}
