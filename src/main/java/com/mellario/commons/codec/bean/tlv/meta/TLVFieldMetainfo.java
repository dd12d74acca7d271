/*
 * Builds a tag-to-field map for a class from TLVCodecUtils' field list, and answers which field
 * and which value type belong to a tag.
 */
package com.mellario.commons.codec.bean.tlv.meta;

import com.mellario.commons.codec.bean.annotation.ClassAttribute;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个类的标签表: 标签对应的字段, 以及该标签的值要解成的类型.
 */
public class TLVFieldMetainfo {
    private final Map<Integer, Field> fields = new HashMap<Integer, Field>();

    public TLVFieldMetainfo(Class<?> clazz) {
        for (Field field : TLVCodecUtils.getTLVFieldsOf(clazz)) {
            // With a duplicate tag, the later field in order replaces the earlier, so a subclass
            // field takes a tag from its superclass.
            fields.put(field.getAnnotation(TLVAttribute.class).tag(), field);
        }
    }

    /** @return 标签对应的字段, 未知标签为null. */
    public Field get(int tag) {
        return fields.get(tag);
    }

    /**
     * @return 标签的值的类型: ClassAttribute所注(如列表的元素类型), 否则TLVAttribute.type,
     *         否则字段的类型; 未知标签为null.
     */
    public Class<?> find(int tag) {
        Field field = fields.get(tag);
        if (field == null) {
            return null;
        }
        // For an ArrayList field annotated ClassAttribute(Item.class), find returns Item, so each
        // record decodes as a single Item, while get returns the list field.
        ClassAttribute classAttribute = field.getAnnotation(ClassAttribute.class);
        if (classAttribute != null) {
            return classAttribute.clazz();
        }
        Class<?> type = field.getAnnotation(TLVAttribute.class).type();
        return TLVAttribute.class.equals(type) ? field.getType() : type;
    }
}
