/*
 * Pairs a decoded value with the bytes it did not consume. Both are set once at construction, and
 * the array is returned as stored, without copying.
 */
package com.mellario.commons.codec.bean.bytebean.core;

/**
 * 解码结果: 解出的对象与未用完的字节.
 */
public class DecResult {
    private final Object value;
    private final byte[] remainBytes;

    public DecResult(Object value, byte[] remainBytes) {
        this.value = value;
        this.remainBytes = remainBytes;
    }

    public Object getValue() {
        return value;
    }

    public byte[] getRemainBytes() {
        return remainBytes;
    }
}
