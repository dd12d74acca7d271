/*
 * Builds a PluginSetDescription from a JSON object. buildPluginSetDescription reads the plugins
 * and bizApiPlugins arrays and turns each element into a description through buildPlugin, then
 * adds the optional mainEntrance object, the commonFeatures string list and the two version
 * fields. Required keys are read with get* methods and throw JSONException when absent, while
 * optional ones use opt* and become null.
 */
package com.mellario.plugin.api.util;

import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.MainEntranceDescription;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 由插件描述文件(JSON)构造插件集描述，键名与描述类的字段同名
 */
public class PluginSetBuilder {

	/**
	 * A missing array gives null rather than an empty array, so absent lists stay null in the
	 * built descriptions.
	 */
	private static String[] toStrings(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.getString(i);
		}
		return result;
	}

	/**
	 * pluginId, entrance and version are required. The api flag picks ApiPluginDescription, which
	 * lets callers cast the result.
	 */
	private static PluginDescription buildPlugin(JSONObject jo, boolean api) throws JSONException {
		String pluginId = jo.getString("pluginId");
		String md5 = jo.optString("md5", null);
		String url = jo.optString("url", null);
		String entrance = jo.getString("entrance");
		String description = jo.optString("description", null);
		int version = jo.getInt("version");
		String[] deptsFeature = toStrings(jo.optJSONArray("deptsFeature"));
		String[] capability = toStrings(jo.optJSONArray("capability"));
		if (api) {
			return new ApiPluginDescription(pluginId, md5, url, entrance, description, version, deptsFeature,
					capability);
		}
		return new PluginDescription(pluginId, md5, url, entrance, description, version, deptsFeature, capability);
	}

	public static PluginSetDescription buildPluginSetDescription(JSONObject jo) throws JSONException {
		// A missing plugins key leaves plugins null, not an empty array.
		JSONArray array = jo.optJSONArray("plugins");
		PluginDescription[] plugins = null;
		if (array != null) {
			plugins = new PluginDescription[array.length()];
			for (int i = 0; i < plugins.length; i++) {
				plugins[i] = buildPlugin(array.getJSONObject(i), false);
			}
		}
		array = jo.optJSONArray("bizApiPlugins");
		ApiPluginDescription[] apiPlugins = null;
		if (array != null) {
			apiPlugins = new ApiPluginDescription[array.length()];
			for (int i = 0; i < apiPlugins.length; i++) {
				// The cast holds because buildPlugin is passed true here.
				apiPlugins[i] = (ApiPluginDescription) buildPlugin(array.getJSONObject(i), true);
			}
		}
		// The mainEntrance keys are lowercase featurename and method, and either may be null.
		JSONObject entrance = jo.optJSONObject("mainEntrance");
		MainEntranceDescription mainEntrance = entrance == null ? null : new MainEntranceDescription(
				entrance.optString("featurename", null), entrance.optString("method", null));
		// The top-level version is required, while bizVersion is optional.
		return new PluginSetDescription(plugins, apiPlugins, mainEntrance,
				toStrings(jo.optJSONArray("commonFeatures")), jo.getInt("version"), jo.optString("bizVersion", null));
	}
}
