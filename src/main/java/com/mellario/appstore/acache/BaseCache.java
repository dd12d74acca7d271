/*
 * Passes every constructor through to AbsCache(maxSize), ignoring the second int argument of the
 * two-argument form; destroy only delegates to the parent.
 */
package com.mellario.appstore.acache;

public abstract class BaseCache<K, V> extends AbsCache<K, V> {

    /** 版本号 */
    private static final long serialVersionUID = 1L;

    /**
     * 默认最大缓存大小
     */
    public BaseCache() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * @param maxsize
     */
    public BaseCache(int maxsize) {
        super(maxsize);
    }

    /**
     * 
     * @param maxsize 缓存容量
     * @param jvmNoOfCores 未使用
     */
    public BaseCache(int maxsize, int jvmNoOfCores) {
        super(maxsize);
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() {
        super.destroy();
    }
}
