/*
 * Per-type state for decoding one TLV value: the target class, the shared decoder repository, one
 * static NumberCodec shared by every context, and a tag table that is built only when first
 * needed.
 */
package com.mellario.commons.codec.bean.tlv.decode;

import com.mellario.commons.codec.bean.tlv.meta.TLVFieldMetainfo;
import com.mellario.commons.codec.util.NumberCodec;

/**
 * 解一个类型的上下文: 数字编解码, 该类型的标签表, 解码器库.
 */
public class TLVDecodeContext {
    private static final NumberCodec NUMBER_CODEC = new NumberCodec();

    private final Class<?> type;
    private final TLVDecoderRepository repository;
    private TLVFieldMetainfo metainfo;

    public TLVDecodeContext(Class<?> type, TLVDecoderRepository repository) {
        this.type = type;
        this.repository = repository;
    }

    public Class<?> getType() {
        return type;
    }

    public NumberCodec getNumberCodec() {
        return NUMBER_CODEC;
    }

    /** 标签 -> 值的类型. */
    public TLVFieldMetainfo getTypeMetainfo() {
        // The type table and the field table are the same TLVFieldMetainfo object; find gives a
        // tag's value type and get gives its field.
        return getFieldMetainfo();
    }

    /** 标签 -> 字段. */
    public TLVFieldMetainfo getFieldMetainfo() {
        // The table is built on first use and kept, so a context decoding a bean scans its fields
        // once. Contexts for simple values never build it.
        if (metainfo == null) {
            metainfo = new TLVFieldMetainfo(type);
        }
        return metainfo;
    }

    public TLVDecoderRepository getDecoderRepository() {
        return repository;
    }
}
