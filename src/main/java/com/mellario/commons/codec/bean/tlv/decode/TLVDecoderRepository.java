package com.mellario.commons.codec.bean.tlv.decode;

import com.mellario.commons.codec.bean.tlv.decode.decoders.SimpleTLVDecoder;

/**
 * 按类型取解码器: 数字, String和byte[]用SimpleTLVDecoder, 其它基本类型与数组没有解码器,
 * 其余的类当作bean.
 */
public class TLVDecoderRepository {
    /**
     * One SimpleTLVDecoder is shared by all repositories, since it keeps no state.
     */
    private static final TLVDecoder SIMPLE = new SimpleTLVDecoder();

    private final TLVDecoder beanDecoder;

    public TLVDecoderRepository(TLVDecoder beanDecoder) {
        this.beanDecoder = beanDecoder;
    }

    /** @return 该类型的解码器, 没有时为null. */
    public TLVDecoder getDecoderOf(Class<?> type) {
        // The simple check runs first because int, long and byte[] are primitives or arrays that
        // the next test would reject. For example, int maps to SIMPLE, boolean and int[] map to
        // null, and ArrayList maps to the bean decoder.
        if (SimpleTLVDecoder.supports(type)) {
            return SIMPLE;
        }
        if (type.isPrimitive() || type.isArray()) {
            return null;
        }
        return beanDecoder;
    }
}
