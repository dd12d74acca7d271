/*
 * API-plugin variant of PluginDescription that adds no fields or behaviour of its own and only
 * forwards its arguments to the parent constructor.
 */
package com.mellario.plugin.api.bean;

public class ApiPluginDescription extends PluginDescription {

	public ApiPluginDescription(String pluginId, String md5, String url,
			String entrance, String description, int version) {
		// Dependency and capability arrays are passed as null here, so code reading their getters
		// must handle null.
		super(pluginId, md5, url, entrance, description, version, null, null);
	}
	
	public ApiPluginDescription(
			String pluginId,
			String md5,
			String url,
			String entrance,
			String description, 
			int version,
			String[] deptsFeature, 
			String[] capability) {
		super(pluginId, md5, url, entrance, description, version, deptsFeature,
				capability);
	}

}
