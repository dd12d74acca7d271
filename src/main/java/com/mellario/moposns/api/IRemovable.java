/*
 * A handle returned when a listener is registered. Calling remove unregisters that listener.
 */
package com.mellario.moposns.api;

public interface IRemovable {

	/**
	 * 反注册
	 * 
	 * @return
	 */
	boolean remove();
}
