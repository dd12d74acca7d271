package com.mellario.commons.codec.bean.tlv.decode;

/**
 * 把一个TLV的值解成对象.
 */
public interface TLVDecoder {
    /**
     * @param len 值的长度
     * @param bytes 值的字节(不含标签与长度)
     * @param ctx 按值的类型建立的上下文
     */
    Object decode(int len, byte[] bytes, TLVDecodeContext ctx);
}
