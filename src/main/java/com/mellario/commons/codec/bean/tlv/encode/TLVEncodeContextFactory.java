package com.mellario.commons.codec.bean.tlv.encode;

import java.lang.reflect.Field;

public class TLVEncodeContextFactory {
    /**
     * @param type 要编码的类型
     * @param field 值所属的字段, 顶层对象为null
     */
    public TLVEncodeContext createEncodeContext(Class<?> type, Field field) {
        return new TLVEncodeContext(type);
    }
}
