/*
 * Maps a field to a fixed-length description; genDesc returns null for every field.
 */
package com.mellario.commons.codec.bean.bytebean;

import com.mellario.commons.codec.bean.bytebean.core.ByteFieldDesc;

import java.lang.reflect.Field;

/**
 * 由字段得出其定长描述. 本协议的字段全部以TLV(TLVAttribute)编码, 没有定长字段, 所以总是null.
 */
public class ByteFieldToDesc {
    public ByteFieldDesc genDesc(Field field) {
        return null;
    }
}
