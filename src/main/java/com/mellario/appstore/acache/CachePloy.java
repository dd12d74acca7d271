package com.mellario.appstore.acache;

import java.io.Serializable;

/**
 * 缓存容量满且无过期数据可清理时使用的淘汰策略
 */
public interface CachePloy<V> extends Serializable {

    /**
     * Compares its two arguments for order. Returns a negative integer, zero,
     * or a positive integer as the first argument is less than, equal to, or
     * greater than the second.
     * FIFO默认是最旧age值比较小，则返回负整数，小于0
     * LRU默认是最少使用的used值比较小，
     * @param target The first object to be compared.
     * @param source The second object to be compared.
     * @return target与source比较的结果
     */
    int compare(CacheEntity<V> target, CacheEntity<V> source);
}
