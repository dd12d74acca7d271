/*
 * Runtime annotation on types naming the ActivityType that hosts a plugin fragment; @Inherited
 * passes it to subclasses.
 */
package com.mellario.plugin.api.fragment.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明插件Fragment由哪种Activity承载
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssociatedActivity {

	ActivityType type();
}
