/*
 * A TLVDecoder that also exposes the context factory it uses for nested values.
 */
package com.mellario.commons.codec.bean.tlv.decode;

/**
 * 把TLV列表解成bean的解码器.
 */
public interface TLVDecoderOfBean extends TLVDecoder {
    TLVDecodeContextFactory getDecodeContextFactory();
}
