/*
 * Gives each decoded value a fresh TLVDecodeContext for its type, all sharing the one repository
 * passed in, so nested values resolve through the same decoders.
 */
package com.mellario.commons.codec.bean.tlv.decode;

import java.lang.reflect.Field;

public class TLVDecodeContextFactory {
    private final TLVDecoderRepository repository;

    public TLVDecodeContextFactory(TLVDecoderRepository repository) {
        this.repository = repository;
    }

    /**
     * @param type 要解成的类型
     * @param field 值所属的字段, 顶层对象为null
     */
    public TLVDecodeContext createDecodeContext(Class<?> type, Field field) {
        return new TLVDecodeContext(type, repository);
    }
}
