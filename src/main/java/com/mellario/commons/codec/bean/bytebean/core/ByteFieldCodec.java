/*
 * Contract for a field codec: it reports its category and handled types, decodes a context into a
 * DecResult and encodes one into bytes.
 */
package com.mellario.commons.codec.bean.bytebean.core;

/**
 * 字段编解码器.
 */
public interface ByteFieldCodec {
    FieldCodecCategory getCategory();

    /** @return 能处理的字段类型, null表示不按类型区分. */
    Class<?>[] getFieldType();

    DecResult decode(DecContext ctx);

    byte[] encode(EncContext ctx);
}
