/*
 * Holds only the object to encode; the type and field description that EncContextFactory receives
 * are not kept here.
 */
package com.mellario.commons.codec.bean.bytebean.core;

/**
 * 编码上下文: 待编码的对象.
 */
public class EncContext {
    private final Object encObject;

    public EncContext(Object encObject) {
        this.encObject = encObject;
    }

    public Object getEncObject() {
        return encObject;
    }

    /**
     * 定长字段的编解码器. 本协议的字段全部以TLV编码, 没有定长字段的编解码器, 返回null.
     */
    public ByteFieldCodec getCodecOf(FieldCodecCategory category) {
        return null;
    }
}
