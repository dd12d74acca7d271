/*
 * Listener told when one plugin has started and again when all plugins have started.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.bean.PluginDescription;

public interface IPluginStateNotify {

	void notifyStarted(PluginDescription pluginDescription);
	
	void notifyAllStarted();

}
