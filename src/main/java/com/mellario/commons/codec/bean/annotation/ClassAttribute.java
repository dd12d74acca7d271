/*
 * A runtime field annotation naming the class that each value decodes to; TLVFieldMetainfo.find
 * prefers it over any other source of type.
 */
package com.mellario.commons.codec.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段值的实际类型(如ArrayList字段的元素类型).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ClassAttribute {
    Class<?> clazz();
}
