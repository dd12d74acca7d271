/*
 * Treats a null map and an empty map alike as empty.
 */
package com.mellario.appstore.acache.utils;

import java.util.Map;

public final class MapUtils {

	private MapUtils() {
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
