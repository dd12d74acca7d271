/*
 * Looks up implementations by string key and also exposes the whole key-to-implementation map.
 */
package com.mellario.plugin.api;

import java.util.Map;

public interface IHolder<T> {

	T getImpl(String impl);
	
	Map<String, T> getImplMap();
}
