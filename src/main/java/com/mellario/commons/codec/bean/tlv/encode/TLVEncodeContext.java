/*
 * Per-type state for encoding: the class whose TLV fields are listed, and one static NumberCodec
 * shared by every context. getTLVFields goes through the TLVCodecUtils cache, so each call for a
 * class returns the same array.
 */
package com.mellario.commons.codec.bean.tlv.encode;

import com.mellario.commons.codec.bean.tlv.meta.TLVCodecUtils;
import com.mellario.commons.codec.util.NumberCodec;

import java.lang.reflect.Field;

/**
 * 编码一个类型的上下文: 该类型的TLV字段与数字编解码.
 */
public class TLVEncodeContext {
    private static final NumberCodec NUMBER_CODEC = new NumberCodec();

    private final Class<?> type;

    public TLVEncodeContext(Class<?> type) {
        this.type = type;
    }

    public Field[] getTLVFields() {
        return TLVCodecUtils.getTLVFieldsOf(type);
    }

    public NumberCodec getNumberCodec() {
        return NUMBER_CODEC;
    }
}
