/*
 * Only fields with this annotation are encoded or decoded, because TLVCodecUtils filters on it.
 * Tags should differ within a class hierarchy: TLVFieldMetainfo keeps one field per tag, so a
 * repeated tag leaves only the last field found.
 */
package com.mellario.commons.codec.bean.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个以TLV编码的字段: tag为其标签.
 * type缺省(TLVAttribute.class)时取字段声明的类型.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TLVAttribute {
    int tag();

    String description() default "";

    Class<?> type() default TLVAttribute.class;
}
