/*
 * Writes each TLV-annotated field of a bean as its own record, in TLVCodecUtils order, superclass
 * fields first. encode returns the records unjoined. tlv builds one record, recursing through
 * encode for nested beans and joining their records into the value. The layout matches what
 * BeanTLVDecoder reads.
 */
package com.mellario.commons.codec.bean.tlv.encode.encoders;

import android.util.Log;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.commons.codec.bean.tlv.encode.TLVEncodeContext;
import com.mellario.commons.codec.bean.tlv.encode.TLVEncodeContextFactory;
import com.mellario.commons.codec.bean.tlv.encode.TLVEncoderOfBean;
import com.mellario.commons.codec.util.ByteUtils;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 把bean的TLVAttribute字段编成TLV: 4字节标签, 4字节值长度, 值. int 4字节, short 2, byte 1,
 * long 8, String为UTF-8, byte[]原样, 其它对象为其TLV列表. 列表的每个元素各占一个TLV, 标签相同.
 * 值为null的字段不写.
 */
public class BeanTLVEncoder implements TLVEncoderOfBean {
    private static final String TAG = BeanTLVEncoder.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final TLVEncodeContextFactory factory = new TLVEncodeContextFactory();

    @Override
    public TLVEncodeContextFactory getEncodeContextFactory() {
        return factory;
    }

    @Override
    public List<byte[]> encode(Object bean, TLVEncodeContext ctx) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (Field field : ctx.getTLVFields()) {
            int tag = field.getAnnotation(TLVAttribute.class).tag();
            Object value;
            try {
                // A field that cannot be read is logged and left out instead of failing the whole
                // bean.
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "BeanTLVEncoder:", e);
                continue;
            }
            // Any List, not only ArrayList, becomes one record per non-null element, all carrying
            // the field's tag. An empty list writes nothing, and on decode that leaves the field
            // as its constructor set it.
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    if (element != null) {
                        result.add(tlv(tag, element, field, ctx));
                    }
                }
            } else if (value != null) {
                result.add(tlv(tag, value, field, ctx));
            }
        }
        return result;
    }

    private byte[] tlv(int tag, Object value, Field field, TLVEncodeContext ctx) {
        byte[] bytes;
        // The checks are on boxed types because field.get returns primitives boxed.
        if (value instanceof Integer) {
            bytes = ctx.getNumberCodec().int2Bytes((Integer) value, 4);
        } else if (value instanceof Short) {
            // The short is widened to int and its low 2 bytes are kept, so -1 becomes FF FF.
            bytes = ctx.getNumberCodec().int2Bytes((Short) value, 2);
        } else if (value instanceof Byte) {
            bytes = new byte[] {(Byte) value};
        } else if (value instanceof Long) {
            bytes = ctx.getNumberCodec().long2Bytes((Long) value, 8);
        } else if (value instanceof String) {
            bytes = ((String) value).getBytes(UTF8);
        } else if (value instanceof byte[]) {
            // The array is used as it is, without copying.
            bytes = (byte[]) value;
        } else {
            // Every other object is treated as a bean and encoded with its runtime class, so
            // subclass fields are included. A type with no TLV fields, such as Boolean, yields an
            // empty value.
            bytes = ByteUtils.union(encode(value,
                    factory.createEncodeContext(value.getClass(), field)));
        }
        List<byte[]> parts = new ArrayList<byte[]>();
        // For example, tag 7 with the value "ab" becomes 00 00 00 07, 00 00 00 02, 61 62: 10 bytes
        // in total.
        parts.add(ctx.getNumberCodec().int2Bytes(tag, 4));
        parts.add(ctx.getNumberCodec().int2Bytes(bytes.length, 4));
        parts.add(bytes);
        return ByteUtils.union(parts);
    }
}
