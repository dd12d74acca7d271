/*
 * Keeps lookup tables built from a plugin set: plugin id to description, capability name to the
 * providing plugin, and a list of common feature names. init records API plugins first, then
 * ordinary plugins. A later entry with the same id or capability replaces the earlier one, so
 * ordinary plugins win over API plugins on clashes. Dependency queries map a plugin's declared
 * features through the capability table, then resolve the provider again by id through the id
 * table. Repeated init appends common features again, while the maps only keep their latest
 * entries.
 */
package com.mellario.plugin.impl;

import android.util.Log;

import com.mellario.plugin.api.IPluginDependentManager;
import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <b>功能描述 :</b> 插件间依赖关系管理实现类<br>
 */
public class PluginDependentManager implements IPluginDependentManager {

	private final String TAG = PluginDependentManager.class.getName();

	/**
	 * Plugin id to description; filled by initPlugin.
	 */
	private final HashMap<String, PluginDescription> pluginMap = new HashMap<String, PluginDescription>();
	// <capability, PluginDescription>
	private final HashMap<String, PluginDescription> featurePluginMap = new HashMap<String, PluginDescription>();
	// 公共服务
	private final List<String> commonFeatureList = new ArrayList<String>();

	@Override
	public void addFeaturePluginMap(String featureId, String pluginId) {
		// Stores whatever pluginMap holds for the id. An unknown id maps the feature to null:
		// isFeatureExsit then reports true, but lookups treat the feature as unprovided.
		featurePluginMap.put(featureId, pluginMap.get(pluginId));
	}

	public List<String> getCommonFeatureList() {
		// Returns a copy, so callers cannot change the stored list.
		List<String> commonFeatures = new ArrayList<String>();
		commonFeatures.addAll(commonFeatureList);
		return commonFeatures;
	}

	@Override
	public PluginDescription[] getDependentPlugins(PluginDescription pd) {
		if (Constants.DEBUG) {
			Log.d(TAG, "准备获得插件" + pd.getPluginId() + "依赖的feature");
		}
		String[] dependentFeatureArray = pd.getDeptsFeature();
		List<String> dependentFeature = new ArrayList<String>();
		List<PluginDescription> plugins = new ArrayList<PluginDescription>();
		if (dependentFeatureArray != null && dependentFeatureArray.length > 0) {
			for (String f : dependentFeatureArray) {
				dependentFeature.add(f);
			}
		}
		for (String featureName : dependentFeature) {
			if (featurePluginMap.get(featureName) != null) {
				plugins.add(getPluginById(featurePluginMap.get(featureName).getPluginId()));
				if (Constants.DEBUG) {
					Log.d(TAG, "插件" + pd.getPluginId() + "依赖的插件的为：" + featurePluginMap.get(featureName).getPluginId());
				}
			}
		}
		PluginDescription[] pds = new PluginDescription[plugins.size()];
		plugins.toArray(pds);
		return pds;
	}

	/**
	 * Returns the live map, unlike getCommonFeatureList, so caller changes alter lookups here.
	 */
	public HashMap<String, PluginDescription> getFeaturePluginMap() {
		return featurePluginMap;
	}

	@Override
	public PluginDescription getPluginByFeatureName(String featureName) {
		PluginDescription pd = null;
		// Resolving again by id returns the current entry for that id, not necessarily the object
		// stored under the feature.
		if (featurePluginMap.get(featureName) != null) {
			pd = getPluginById(featurePluginMap.get(featureName).getPluginId());
		}
		return pd;
	}

	@Override
	public PluginDescription getPluginById(String pluginId) {
		return pluginMap.get(pluginId);
	}

	/**
	 * Live map as well; not a copy.
	 */
	public HashMap<String, PluginDescription> getPluginMap() {
		return pluginMap;
	}

	@Override
	public void init(PluginSetDescription pluginSet) {
		if (Constants.DEBUG) {
			Log.i(TAG, "开始初始化插件信息对照表");
		}
		// A null set only logs a warning and leaves all tables unchanged.
		if (pluginSet != null) {
			if (pluginSet.getApiPlugins() != null && pluginSet.getApiPlugins().length > 0) {
				ApiPluginDescription[] apiPlugins = pluginSet.getApiPlugins();

				for (ApiPluginDescription p : apiPlugins) {
					initPlugin(p);
				}
			}
			if (pluginSet.getPlugins() != null && pluginSet.getPlugins().length > 0) {
				PluginDescription[] plugins = pluginSet.getPlugins();
				for (PluginDescription p : plugins) {
					initPlugin(p);
				}
			}
			if (pluginSet.getCommonFeatures() != null && pluginSet.getCommonFeatures().length > 0) {
				String[] cf = pluginSet.getCommonFeatures();
				for (String c : cf) {
					commonFeatureList.add(c);
				}
			}

		} else {
			Log.w(TAG, "没有任何插件信息");
		}
	}

	public void initPlugin(PluginDescription pd) {

		if (Constants.DEBUG) {
			Log.i(TAG, "初始化插件" + pd.getPluginId());
		}
		// Keyed by id; a second description with the same id overwrites the first.
		pluginMap.put(pd.getPluginId(), pd);
		// 每个插件可提供多个feature

		if (pd.getCapability() != null && pd.getCapability().length > 0) {
			// Every capability points to this plugin; a later plugin declaring the same capability
			// takes it over.
			for (String feature : pd.getCapability()) {
				featurePluginMap.put(feature, pd);
			}
		}
	}

	/**
	 * Checks the key only, so a feature mapped to null still counts as present.
	 */
	public boolean isFeatureExsit(String featureName) {
		return featurePluginMap.containsKey(featureName);
	}

}
