/*
 * Extends the field codec with factories for decode and encode contexts and a per-type fixed byte
 * size.
 */
package com.mellario.commons.codec.bean.bytebean.core;

/**
 * 整个对象(bean)的编解码器.
 */
public interface BeanFieldCodec extends ByteFieldCodec {
    DecContextFactory getDecContextFactory();

    EncContextFactory getEncContextFactory();

    /** @return 该类型编码后的固定字节数, 不定长时为-1. */
    int getStaticByteSize(Class<?> type);
}
