/*
 * Runtime retention lets ResponseHelper read the response class through reflection.
 */
package com.mellario.android.httpclient.ext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseType {

	Class<?> clazz();
}
