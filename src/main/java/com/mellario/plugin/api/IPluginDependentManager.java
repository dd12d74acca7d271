/*
 * Builds the plugin dependency relations from a PluginSetDescription passed to init. It then
 * answers lookups for a plugin's dependencies and for a plugin by id or by feature name.
 * addFeaturePluginMap records which plugin id serves a feature.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;

public interface IPluginDependentManager {

	/**
	 * 初始化插件依赖关系
	 */
	void init(PluginSetDescription description);
	
	/**
	 * 获取依赖插件列表
	 */
	PluginDescription[] getDependentPlugins(PluginDescription pluginDescription);
	
	/**
	 * 根据Plugin的主键获取描述信息
	 */
	PluginDescription getPluginById(String id);
	
	/**
	 * 根据服务名称获取插件描述信息
	 */
	PluginDescription getPluginByFeatureName(String featureName);
	
	/**
	 * 添加服务名与依赖插件的对应关系
	 */
	void addFeaturePluginMap(String featureName,String id);
}
