/*
 * Collects the fixed-length field descriptions of a class and its superclasses, superclass fields
 * first, by asking ByteFieldToDesc about each declared field. With the ByteFieldToDesc shown, the
 * list is always empty.
 */
package com.mellario.commons.codec.bean.bytebean.codec;

import com.mellario.commons.codec.bean.bytebean.ByteFieldToDesc;
import com.mellario.commons.codec.bean.bytebean.core.ByteFieldDesc;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 取一个类(含父类)的定长字段描述.
 */
public class BeanCodecUtil {
    private final ByteFieldToDesc fieldToDesc;

    public BeanCodecUtil(ByteFieldToDesc fieldToDesc) {
        this.fieldToDesc = fieldToDesc;
    }

    /**
     * @return 父类的字段在前; 没有定长字段时为空列表.
     */
    public List<ByteFieldDesc> getFieldDesces(Class<?> clazz) {
        List<ByteFieldDesc> desces = new ArrayList<ByteFieldDesc>();
        // Recursion stops at Object or at a null superclass, as for interfaces and primitives, so
        // Object's own fields are never examined.
        if (clazz == null || clazz == Object.class) {
            return desces;
        }
        // Recursing before the loop is what puts the ancestors' descriptions ahead of this class's
        // own.
        desces.addAll(getFieldDesces(clazz.getSuperclass()));
        for (Field field : clazz.getDeclaredFields()) {
            ByteFieldDesc desc = fieldToDesc.genDesc(field);
            if (desc != null) {
                desces.add(desc);
            }
        }
        return desces;
    }
}
