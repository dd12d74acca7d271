/*
 * Container lifecycle: start can fail with PluginsBootException, and stop ends the container.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.exception.PluginsBootException;

public interface IPluginContainer {

	void start() throws PluginsBootException;
	
	void stop();
}
