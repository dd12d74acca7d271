/*
 * Decodes a run of TLV records into a new instance of the context's type. It reads records in
 * sequence, looks up each tag's value type and field, and hands the value to that type's decoder.
 * Its repository points back at this instance, so nested beans recurse through the same decoder,
 * each with a fresh context. Results are written by reflection, and ArrayList fields append one
 * element per record.
 */
package com.mellario.commons.codec.bean.tlv.decode.decoders;

import android.util.Log;

import com.mellario.commons.codec.bean.TLVException;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecodeContext;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecodeContextFactory;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecoder;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecoderOfBean;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecoderRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

/**
 * 把TLV列表(4字节标签, 4字节长度, 值)解成bean: 未知的标签跳过, ArrayList字段的标签可重复,
 * 每次加一个元素.
 */
public class BeanTLVDecoder implements TLVDecoderOfBean {
    private static final String TAG = BeanTLVDecoder.class.getSimpleName();

    /**
     * Giving the repository this instance is what routes bean-typed tags back into decode.
     */
    private final TLVDecodeContextFactory factory = new TLVDecodeContextFactory(
            new TLVDecoderRepository(this));

    @Override
    public TLVDecodeContextFactory getDecodeContextFactory() {
        return factory;
    }

    @Override
    public Object decode(int len, byte[] bytes, TLVDecodeContext ctx) {
        Object bean;
        try {
            // The target type needs an accessible no-arg constructor; any failure to instantiate
            // it becomes a TLVException.
            bean = ctx.getType().newInstance();
        } catch (Exception e) {
            throw new TLVException("BeanTLVDecoder: can't create " + ctx.getType(), e);
        }
        int pos = 0;
        // A record needs a full 8-byte header, so fewer than 8 trailing bytes are ignored. For len
        // 13 holding one 5-byte value, pos moves from 0 to 13 and the loop stops.
        while (pos + 8 <= len) {
            int tag = ctx.getNumberCodec().bytes2Int(ArrayUtils.subarray(bytes, pos, pos + 4), 4);
            int valueLen = ctx.getNumberCodec().bytes2Int(
                    ArrayUtils.subarray(bytes, pos + 4, pos + 8), 4);
            // subarray clips at the array end, so a declared length past the data gives a shorter
            // value. value.length, not valueLen, is what gets decoded, while pos still advances by
            // valueLen.
            byte[] value = ArrayUtils.subarray(bytes, pos + 8, pos + 8 + valueLen);
            pos += 8 + valueLen;

            Class<?> type = ctx.getTypeMetainfo().find(tag);
            // A tag missing from the table, or a type with no decoder such as boolean, is logged
            // and skipped without failing the decode.
            TLVDecoder decoder = type == null ? null : ctx.getDecoderRepository().getDecoderOf(type);
            if (decoder == null) {
                Log.i(TAG, "unknow tag:" + tag + ", just ignore.");
                continue;
            }
            Field field = ctx.getFieldMetainfo().get(tag);
            Object decoded = decoder.decode(value.length, value, factory.createDecodeContext(type, field));
            try {
                // Whether the field is a list depends on its TLVAttribute.type, or on its declared
                // type when that is the default, and only ArrayList itself counts. For example, a
                // tag-3 ArrayList field with ClassAttribute(String.class) turns two tag-3 records
                // into a two-element list.
                Class<?> declared = field.getAnnotation(TLVAttribute.class).type();
                if (ArrayList.class.equals(TLVAttribute.class.equals(declared) ? field.getType() : declared)) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> list = (ArrayList<Object>) field.get(bean);
                    // The list is created only when the first element arrives, so a bean with no
                    // such record keeps whatever its constructor set.
                    if (list == null) {
                        list = new ArrayList<Object>();
                        field.set(bean, list);
                    }
                    list.add(decoded);
                } else {
                    // A repeated tag on a non-list field is overwritten each time, so the last
                    // record's value remains.
                    field.set(bean, decoded);
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "BeanTLVDecoder:", e);
            }
        }
        return bean;
    }
}
