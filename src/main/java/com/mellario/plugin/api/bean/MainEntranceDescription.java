/*
 * Immutable pair of a feature name and a method name, held by PluginSetDescription as its main
 * entrance.
 */
package com.mellario.plugin.api.bean;

public class MainEntranceDescription {
	private final String _featurename;
	private final String _method;

	public MainEntranceDescription(String featurename, String method) {
		_featurename = featurename;
		_method = method;
	}

	public String getFeaturename() {
		return _featurename;
	}

	public String getMethod() {
		return _method;
	}

	
}
