/*
 * Reports a plugin's PluginStatus by id, optionally for a specific version number.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.util.PluginStatus;

public interface IPluginStatusManager {
	/**
	 * 获取插件的状态
	 * @param pluginId 插件ID
	 */
	PluginStatus getPluginStatus(String pluginId);
	
	PluginStatus getPluginStatus(String pluginId,Integer version);
}
