/*
 * Calls methods by name through reflection, including non-public ones, and turns any failure into
 * a printed message plus a null result.
 */
package com.ralnorio.utils;

import java.lang.reflect.Method;

public final class ReflectUtils {

	public static final Object invokeMethod(Class<?> clazz, Object receiver, String methodName,
			Class<?>[] parameterTypes, Object[] values) {
		Object result = null;
		try {
			// getDeclaredMethod only finds methods declared on clazz itself, not inherited ones.
			// parameterTypes must match exactly.
			Method method = clazz.getDeclaredMethod(methodName,
					parameterTypes);
			method.setAccessible(true);
			result = method.invoke(receiver, values);
		} catch (Exception e) {
			System.err.println("tryCallVoidMethod Err:" + 
					e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n"
					+ methodName);
		}
		// Null is returned both for failures and for methods that return void or null, so callers
		// cannot tell these apart.
		return result;
	}

	public static final Object invokeStaticMethod(Class<?> clazz, String methodName,
			Class<?>[] parameterTypes, Object[] values) {
		// A null receiver is what reflection expects for a static method.
		return invokeMethod(clazz, null, methodName, parameterTypes, values);
	}

}
