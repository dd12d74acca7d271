/*
 * Reads the local plugin set description, saves a remote description given as raw bytes and
 * returns it, and refreshes local plugin information.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.bean.PluginSetDescription;

public interface IPluginLocalInfoHandler {

	PluginSetDescription getLocalPluginsInfo();
	
	PluginSetDescription saveRemotePluginDesctiprion(byte[] descriptionContent) ;
	
	void updateLocalPluginInfo();
}
