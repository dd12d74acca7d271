/*
 * Converts beans to bytes and back in two phases. First come the fixed fields listed by the
 * ByteFieldDesc descriptors, each handled by the context's ANY codec in descriptor order. Next,
 * any remaining bytes are read as TLV records. Each record is a 4-byte tag, a 4-byte length and a
 * value, and it is matched to a bean field by its tag. encode mirrors this by appending the TLV
 * encoder's output after the fixed-field bytes. decode hands back the unread tail, so an enclosing
 * codec can continue from there.
 */
package com.mellario.commons.codec.bean;

import android.util.Log;

import com.mellario.commons.codec.bean.bytebean.ByteFieldToDesc;
import com.mellario.commons.codec.bean.bytebean.codec.BeanCodecUtil;
import com.mellario.commons.codec.bean.bytebean.core.BeanFieldCodec;
import com.mellario.commons.codec.bean.bytebean.core.ByteFieldCodec;
import com.mellario.commons.codec.bean.bytebean.core.ByteFieldDesc;
import com.mellario.commons.codec.bean.bytebean.core.DecContext;
import com.mellario.commons.codec.bean.bytebean.core.DecContextFactory;
import com.mellario.commons.codec.bean.bytebean.core.DecResult;
import com.mellario.commons.codec.bean.bytebean.core.EncContext;
import com.mellario.commons.codec.bean.bytebean.core.EncContextFactory;
import com.mellario.commons.codec.bean.bytebean.core.FieldCodecCategory;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecodeContext;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecoder;
import com.mellario.commons.codec.bean.tlv.decode.TLVDecoderOfBean;
import com.mellario.commons.codec.bean.tlv.decode.decoders.BeanTLVDecoder;
import com.mellario.commons.codec.bean.tlv.encode.TLVEncodeContext;
import com.mellario.commons.codec.bean.tlv.encode.TLVEncoderOfBean;
import com.mellario.commons.codec.bean.tlv.encode.encoders.BeanTLVEncoder;
import com.mellario.commons.codec.bean.tlv.meta.TLVCodecUtils;
import com.mellario.commons.codec.transport.factory.AccessDecContextFactory;
import com.mellario.commons.codec.transport.factory.AccessEncContextFactory;
import com.mellario.commons.codec.util.ByteUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * BeanCodecSupportTLV.
 */
public class BeanCodecSupportTLV implements BeanFieldCodec {
    public static final String TLV_LENGTH_KEY = "_TLV_LENGTH_SIZE";

    
    private static final String TAG = BeanCodecSupportTLV.class.getSimpleName();
    
    /**
     * These shared factories are also returned through the getters, so CodecUtils builds its
     * top-level contexts through the same instances.
     */
    private final DecContextFactory decContextFactory = AccessDecContextFactory.getInstance();

    private final EncContextFactory encContextFactory = AccessEncContextFactory.getInstance();

    private final BeanCodecUtil util = new BeanCodecUtil(new ByteFieldToDesc());
    
    private final TLVEncoderOfBean tlvEncoderOfBean = new BeanTLVEncoder();
    private final TLVDecoderOfBean tlvDecoderOfBean = new BeanTLVDecoder();
    
    /**
     * Reads records while at least 8 bytes (one tag and one length header) are left. For example,
     * with 20 bytes and a first length of 6, the value spans bytes 8 to 14. The next check fails
     * because 14+8 > 20, so the last 6 bytes are returned.
     */
    private byte[] decodeTlv(TLVDecodeContext ctx, byte[] bytes, Object object) {
    
        byte[] tag = null;
        byte[] length = null;
        
        int tagValue = 0;
        int lengthValue = 0;
        
        int start = 0;
        int end = start;
        
        for (;end+8<=bytes.length;) {
            tag = ArrayUtils.subarray(bytes, end, end + 4);
            tagValue = ctx.getNumberCodec().bytes2Int(tag, 4);
            start = end + 4;
            end = start;
            
            length = ArrayUtils.subarray(bytes, start, end + 4);
            lengthValue = ctx.getNumberCodec().bytes2Int(length, 4);
            start = end + 4;
            end = start;
            
            // A record whose tag has no known class, or whose class has no decoder, is skipped by
            // advancing past its declared length.
            Class subClz = ctx.getTypeMetainfo().find(tagValue);
            
            if (subClz ==null) {
                Log.i(TAG, "unknow tag:" + tagValue + ", just ignore.");
                end += lengthValue;
                continue;
            }
            
            TLVDecoder decoder = ctx.getDecoderRepository().getDecoderOf(subClz);
            
            if (decoder ==null) {
                Log.i(TAG, "unknow decoder for [tag]:" + tagValue + ",[type]:"
                        + subClz + " just ignore.");
                end += lengthValue;
                continue;
            }
            // ArrayUtils.subarray clamps to the array end, so a length larger than the remaining
            // bytes gives a shorter value instead of an index error.
            byte[] data = ArrayUtils.subarray(bytes, start, end + lengthValue);
            end +=lengthValue;
            Object decoded = null;
                
            Field field = ctx.getFieldMetainfo().get(tagValue);
                
            try {
                decoded = decoder.decode(lengthValue, data, tlvDecoderOfBean.getDecodeContextFactory().createDecodeContext(subClz, field));
            } catch (RuntimeException e) {
                throw e;
            }
            
            //如果要复制的属性是List类型,则必须要注释出他的类型
            TLVAttribute tlvAttribute = field.getAnnotation(TLVAttribute.class);
            // An annotation type equal to TLVAttribute.class acts as the "not set" marker, so the
            // field's declared type is used. For ArrayList fields, the annotation's type decides,
            // and each record with a repeated tag is appended to the list.
            Class<?> type = TLVAttribute.class.equals((tlvAttribute.type())) ? field.getType() : tlvAttribute.type();
            if (type.equals(ArrayList.class)) {
                try {
                    ArrayList ls = (ArrayList) field.get(object);
                    if (ls == null) {
                        ls = new ArrayList<Object>();
                        field.set(object, ls);
                    } 
                    ls.add(decoded);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "BeanTLVDecoder:", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "BeanTLVDecoder:", e);
                }
                continue;
            }
            // If setting the field fails, the error is only logged, and decoding goes on with the
            // next record.
            try {
                field.set(object, decoded);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "BeanTLVDecoder:", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "BeanTLVDecoder:", e);
            }
        }
        // Whatever follows the last fully handled header is the tail. The caller treats a
        // non-empty tail as unread bytes.
        int subTlvLength = end;
        end = bytes.length;
        return ArrayUtils.subarray(bytes, subTlvLength, end);
    }

    /**
     * The target class comes from the context unless the field descriptor names a custom type for
     * this owner. newInstance needs a no-argument constructor the codec can reach. Every exception
     * is wrapped in a TLVException, including ones already raised as TLVException further down.
     */
    @Override
    public DecResult decode(DecContext ctx) {
    
        byte[] bytes = ctx.getDecBytes();
        Class<?> clz = ctx.getDecClass();
        Object object = null;

        ByteFieldDesc desc = ctx.getFieldDesc();
        
        if (desc != null) {
            Class<?> customClass = desc.getCustomType(ctx.getDecOwner());

            if (customClass != null) {
                clz = customClass;
            }
        }

        try {
            object = clz.newInstance();
            List<ByteFieldDesc> subDesces = util.getFieldDesces(clz);
            ByteFieldCodec codec = ctx.getCodecOf(FieldCodecCategory.ANY);
            for (ByteFieldDesc subDesc : subDesces) {
                // Once the input is used up, the remaining fields keep their default values, which
                // lets shorter messages still decode.
                if (bytes.length == 0) {
                    break;
                }
                Field field = subDesc.getField();
                Class<?> subType = field.getType();

                DecContext subCtx = decContextFactory.createDecContext(bytes,
                        subType, object, subDesc);
                DecResult result = codec.decode(subCtx);
                Object subObject = result.getValue();
                // Each sub-codec returns the bytes it did not consume, and these become the input
                // for the next field.
                bytes = result.getRemainBytes();
                // 去解析另一个部份
                field.setAccessible(true);
                field.set(object, subObject);
            }
            Field[] fields = TLVCodecUtils.getTLVFieldsOf(clz);
            // The TLV phase runs only if a full 8-byte header is left and the class declares TLV
            // fields. Otherwise the leftover bytes go back to the caller untouched.
            if (bytes.length >= 8 && fields.length > 0) {
                TLVDecodeContext other = tlvDecoderOfBean.getDecodeContextFactory()
                        .createDecodeContext(clz, null);
                bytes = decodeTlv(other, bytes, object);
                if (bytes.length > 0) {
                    Log.w(TAG, "decoder remain " + bytes.length + " bytes,maybe a bug?");
                }
            }
        } catch (InstantiationException e) {
            Log.e(TAG, "BeanCodecSupportTLV:", e);
            throw new TLVException("BeanCodecSupportTLV: can't create " + clz, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "BeanCodecSupportTLV:", e);
            throw new TLVException("BeanCodecSupportTLV: can't set a field of " + clz, e);
        } catch (Exception e) {
            Log.e(TAG, "BeanCodecSupportTLV:", e);
            throw new TLVException("BeanCodecSupportTLV: can't decode " + clz, e);
        } 
        return new DecResult(object, bytes);
    }

    @Override
    public byte[] encode(EncContext ctx) {
    
        byte[] result = null;
        Object object = ctx.getEncObject();

        if (object != null) {
            byte[] fieldBytes = null;
            List<ByteFieldDesc> subDesces = util
                    .getFieldDesces(object.getClass());
            ByteFieldCodec codec = ctx.getCodecOf(FieldCodecCategory.ANY);
            for (ByteFieldDesc subDesc : subDesces) {
                Field field = subDesc.getField();
                Class<?> subType = field.getType();
                field.setAccessible(true);
                Object subObject = null;
                try {
                    subObject = field.get(object);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "BeanCodecSupportTLV:", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "BeanCodecSupportTLV:", e);
                }
                EncContext subCtx = encContextFactory.createEncContext(
                        subObject, subType, subDesc);
                byte[] subFieldBytes = codec.encode(subCtx);
                result = ArrayUtils.addAll(fieldBytes, subFieldBytes);
                fieldBytes = result;
            }
            TLVEncodeContext other = tlvEncoderOfBean.getEncodeContextFactory().createEncodeContext(object.getClass(), null);
            List<byte[]> extendResuts = tlvEncoderOfBean
                    .encode(object, other);
            byte[] tlvBytes = ByteUtils.union(extendResuts);
            
            // With no TLV output the result stays the fixed-field bytes. With neither fixed fields
            // nor TLV output it stays null.
            if (tlvBytes != null) {
                result = ArrayUtils.addAll(fieldBytes, tlvBytes);
            }
        }

        return result;
    }

    @Override
    public FieldCodecCategory getCategory() {
        return FieldCodecCategory.BEAN;
    }

    @Override
    public DecContextFactory getDecContextFactory() {
        return decContextFactory;
    }

    @Override
    public EncContextFactory getEncContextFactory() {
        return encContextFactory;
    }

    @Override
    public Class<?>[] getFieldType() {
        return null;
    }

    /**
     * Adds up the fixed byte sizes of the type's fields. A field with no positive size is sized by
     * recursing into its own type. The result is -1 if any size is unknown or the type has no
     * descriptors. For example, a 4-byte field plus a nested bean of two 2-byte fields gives 8.
     */
    @Override
    public int getStaticByteSize(Class<?> type) {
    
        List<ByteFieldDesc> subDesces = util.getFieldDesces(type);

        if (subDesces == null || subDesces.isEmpty()) {
            return -1;
        }

        int result = 0;

        for (ByteFieldDesc subDesc : subDesces) {
            int thisByteSize = subDesc.getByteSize();
            if (thisByteSize <= 0) {
                thisByteSize = getStaticByteSize(subDesc.getFieldType());
            }
            if (thisByteSize <= 0) {
                return -1;
            }
            result += thisByteSize;
        }

        return result;
    }
}
