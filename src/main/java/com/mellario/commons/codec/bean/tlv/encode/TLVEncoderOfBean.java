/*
 * Contract for encoding a bean into separate TLV records and for exposing the context factory used
 * for nested values.
 */
package com.mellario.commons.codec.bean.tlv.encode;

import java.util.List;

/**
 * 把bean编成TLV列表.
 */
public interface TLVEncoderOfBean {
    /** @return 每个TLV一项(标签, 长度, 值). */
    List<byte[]> encode(Object bean, TLVEncodeContext ctx);

    TLVEncodeContextFactory getEncodeContextFactory();
}
