/*
 * Finds the TLVAttribute fields of a class and its superclasses, makes each one accessible, and
 * caches the array per class.
 */
package com.mellario.commons.codec.bean.tlv.meta;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TLV字段的反射信息.
 */
public final class TLVCodecUtils {
    /**
     * ConcurrentHashMap allows lookups from many threads. Two threads that miss at the same time
     * both build the array, and the last put wins, with the same contents.
     */
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<Class<?>, Field[]>();

    private TLVCodecUtils() {
    }

    /**
     * 取一个类的TLV字段: 只取带TLVAttribute的, 父类的在前, 均已setAccessible.
     */
    public static Field[] getTLVFieldsOf(Class<?> clazz) {
        Field[] fields = FIELDS.get(clazz);
        if (fields == null) {
            List<Field> list = new ArrayList<Field>();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                List<Field> own = new ArrayList<Field>();
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(TLVAttribute.class)) {
                        field.setAccessible(true);
                        own.add(field);
                    }
                }
                // Inserting each class's fields at index 0 while walking upward puts the topmost
                // superclass first; for B extending A, A's fields come before B's. Within one
                // class the order is whatever getDeclaredFields returns, which the JVM does not
                // specify.
                list.addAll(0, own);
            }
            fields = list.toArray(new Field[list.size()]);
            // The cached array itself is returned, so changing it affects every later caller.
            FIELDS.put(clazz, fields);
        }
        return fields;
    }
}
