/*
 * Holds the URL of an update description file. It picks the plugins needing updates from a set
 * description and triggers the version check and update.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;

public interface IPluginUpdateManager {

	/**
	 * 设置更新插件描述文件的URL
	 */
	void setDescriptionFileUrl(String url);
	
	
	PluginDescription[] checkAndGetUpdatePlugins(PluginSetDescription pluginSetDescription);
	
	void checkAndUpdatePluginVersion();
}
