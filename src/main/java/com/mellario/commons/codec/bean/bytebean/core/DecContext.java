/*
 * An immutable holder for what ByteFieldCodec.decode receives: the bytes, the target class, the
 * owning object and the field description.
 */
package com.mellario.commons.codec.bean.bytebean.core;

/**
 * 解码上下文: 待解的字节, 目标类型, 所属对象与字段描述.
 */
public class DecContext {
    /**
     * The caller's array is stored without copying, so later changes to that array show through
     * getDecBytes.
     */
    private final byte[] decBytes;
    private final Class<?> decClass;
    private final Object decOwner;
    private final ByteFieldDesc fieldDesc;

    public DecContext(byte[] decBytes, Class<?> decClass, Object decOwner, ByteFieldDesc fieldDesc) {
        this.decBytes = decBytes;
        this.decClass = decClass;
        this.decOwner = decOwner;
        this.fieldDesc = fieldDesc;
    }

    public byte[] getDecBytes() {
        return decBytes;
    }

    public Class<?> getDecClass() {
        return decClass;
    }

    public Object getDecOwner() {
        return decOwner;
    }

    public ByteFieldDesc getFieldDesc() {
        return fieldDesc;
    }

    /**
     * 定长字段的编解码器. 本协议的字段全部以TLV编码, 没有定长字段的编解码器, 返回null.
     */
    public ByteFieldCodec getCodecOf(FieldCodecCategory category) {
        return null;
    }
}
