/*
 * Holds one cached value together with the metadata that AbsCache and the ploys read directly:
 * enterTime for expiry and FIFO/FILO order, lastUsedTime and usedCount for LRU/LFU, the
 * isExpired/isForever flags, and optional raw bytes in sdata.
 */
package com.mellario.appstore.acache;

import com.mellario.appstore.acache.utils.ObjectUtils;

import java.io.Serializable;

public class CacheEntity<V> implements Serializable, Comparable<CacheEntity<V>> {

    private static final long serialVersionUID = 1L;

    protected V data;

    public long enterTime = System.currentTimeMillis();

    byte[] sdata;

    public long lastUsedTime = System.currentTimeMillis();

    public long usedCount = 0L;

    public boolean isExpired = false;

    public boolean isForever = false;

    public CacheEntity() {
    }

    public CacheEntity(V data) {
        this();
        this.data = data;
    }

    @Override
    public int compareTo(CacheEntity<V> another) {
        // Orders by data through ObjectUtils; a null argument makes this entity compare greater.
        return another == null ? 1 : ObjectUtils.compare(data, another.data);
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;

        if (o instanceof CacheEntity) {
            CacheEntity<V> entry = (CacheEntity<V>) o;
            // Equality uses data, enterTime and both flags, ignoring usage counts and sdata.
            if (ObjectUtils.isEquals(data, entry.data) && enterTime == entry.enterTime
                    && isExpired == entry.isExpired && isForever == entry.isForever) {
                flag = true;
            }
        }
        return flag;
    }

    public V getData() {
        return data;
    }

    public synchronized long incrementUsedCount() {
        // Returns the count from before the increment.
        return usedCount++;
    }

    public void setData(V data) {
        this.data = data;
    }
}
