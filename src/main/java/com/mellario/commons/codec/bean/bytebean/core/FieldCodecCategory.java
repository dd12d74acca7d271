/*
 * The categories a ByteFieldCodec reports and that DecContext and EncContext use to look up
 * codecs.
 */
package com.mellario.commons.codec.bean.bytebean.core;

/**
 * 字段编解码器的类别.
 */
public enum FieldCodecCategory {
    ANY, BEAN
}
