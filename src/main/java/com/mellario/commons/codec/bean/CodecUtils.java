package com.mellario.commons.codec.bean;

import com.mellario.commons.codec.bean.bytebean.core.BeanFieldCodec;
import com.mellario.commons.codec.bean.bytebean.core.DecContext;
import com.mellario.commons.codec.bean.bytebean.core.DecResult;
import com.mellario.commons.codec.bean.bytebean.core.EncContext;

/**
 * CodecUtils.
 */
public final class CodecUtils {
    public static final BeanFieldCodec CODEC = new BeanCodecSupportTLV();
    private CodecUtils() {
    }

    /**
     * 将byte[]解码成对象.
     * @param bytes 输入的二进制数组.
     * @param codec BeanFieldCodec
     * @param type 要编码的类型
     * @return 解码后的对象.
     * @deprecated
     */
    @Deprecated
    public static <T> T decode(byte[] bytes, BeanFieldCodec codec,
            Class<T> type) {
        return decode2(bytes, codec, type);
    }
    
    
    /**
     * 将byte[]解码成对象.
     * @param bytes 输入的二进制数组.
     * @param type 要编码的类型
     * @return 解码后的对象.
     */
    public static <T> T decode(byte[] bytes, Class<T> type) {
        return decode2(bytes, CODEC, type);
    }
    /**
     * 解码.
     * @param bytes 输入的bytes.
     * @param codec 编码器.
     * @param type 要解码的类型.
     * @param <T> 要解码的类型.
     * @return 解码后的对象。
     */
    private static <T> T decode2(byte[] bytes, BeanFieldCodec codec,
        Class<T> type) {
        DecContext ctx = codec.getDecContextFactory().createDecContext(bytes,
                type, null, null);
        DecResult decResult = codec.decode(ctx);

        return (T) decResult.getValue();
    }
    
    /**
     * dump.
     * @param bytes data
     * @return dumpt message.
     */
    public static String dumpBytesAsHEX(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        final int maxLength = 1 * 1024;
        final String spaceStr = " ";
        for (int i = 0; i < maxLength && i < bytes.length; i++) {

            String thisHex = Integer.toHexString(bytes[i] & 0xFF)
                    .toUpperCase();

            if (1 == thisHex.length()) {
                builder.append("0");
            }
            builder.append(thisHex);
            builder.append(spaceStr);
            count++;
        }
        return count != 0 ? builder.toString() : "";

    }

    /**
     * 将对象编码成byte[].
     * @param object 要编码的对象.
     * @param codec BeanFieldCodec
     * @return 输出的byte[].
     * @deprecated
     */
    @Deprecated
    public static byte[] encode(AbsOutPacket object, BeanFieldCodec codec) {
        return encode2(object, codec);
    }
    
    /**
     * encode.
     * @param object 要编码的对象.
     * @return 输出的byte[].
     */
    public static byte[] encode(Object object) {
        return encode2(object, CODEC);
    }
    
    
    /**
     * encode2.
     * @param object -
     * @param codec  -
     * @return -
     */
    public static byte[] encode2(Object object, BeanFieldCodec codec) {
        EncContext ctx = codec.getEncContextFactory().createEncContext(object,
                object.getClass(), null);
        return codec.encode(ctx);
    }
    
    
}
