/*
 * Turns a raw TLV value into a String, a copied byte[] or a number according to the context type.
 * Numbers are read big-endian over the given length and then narrowed to the target width.
 */
package com.mellario.commons.codec.bean.tlv.decode.decoders;

import com.mellario.commons.codec.bean.tlv.decode.TLVDecodeContext;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecoder;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 解int(4字节), short(2), byte(1), long(8), String(UTF-8)和byte[](原样).
 */
public class SimpleTLVDecoder implements TLVDecoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Covers both the primitive and the boxed form of each number type; TLVDecoderRepository
     * relies on this to pick this decoder.
     */
    public static boolean supports(Class<?> type) {
        return type == int.class || type == Integer.class || type == short.class
                || type == Short.class || type == byte.class || type == Byte.class
                || type == long.class || type == Long.class || type == String.class
                || type == byte[].class;
    }

    @Override
    public Object decode(int len, byte[] bytes, TLVDecodeContext ctx) {
        Class<?> type = ctx.getType();
        if (type == String.class) {
            return new String(bytes, 0, len, UTF8);
        }
        if (type == byte[].class) {
            // The result is copied, so it does not share the record buffer; copyOf pads with zeros
            // if len exceeds the array.
            return Arrays.copyOf(bytes, len);
        }
        // Narrowing keeps the low bytes: 0x000001FF read as a byte gives -1. Values longer than 8
        // bytes keep only their last 8.
        long value = ctx.getNumberCodec().bytes2Long(bytes, len);
        if (type == int.class || type == Integer.class) {
            return (int) value;
        }
        if (type == short.class || type == Short.class) {
            return (short) value;
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) value;
        }
        // Only long and Long reach this point.
        return value;
    }
}
