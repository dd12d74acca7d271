package com.mellario.commons.codec.bean.bytebean.core;

import java.lang.reflect.Field;

/**
 * 定长(非TLV)字段的描述.
 */
public interface ByteFieldDesc {
    Field getField();

    Class<?> getFieldType();

    /** @return 字节数, 不定长时<=0. */
    int getByteSize();

    /** @return 按所属对象决定的实际类型, 没有时为null. */
    Class<?> getCustomType(Object owner);
}
