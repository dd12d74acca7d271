/*
 * Describes a full plugin set: ordinary plugins, business API plugins, the main entrance, the
 * names of common features, an integer set version and a string business version. The arrays are
 * kept as passed, without copying. Only the business version can be changed after construction.
 */
package com.mellario.plugin.api.bean;

public class PluginSetDescription {
	private PluginDescription[] _plugins;
	private ApiPluginDescription[] _bizApiPlugins;
	private MainEntranceDescription _mainEntrance;
	private String[] _commonFeatures;
	private int _version;
	private String _bizVersion;
	public PluginSetDescription(PluginDescription[] plugins,
			ApiPluginDescription[] bizApiPlugins,
			MainEntranceDescription mainPlugin, String[] commonFeatures,
			int version, String _bizVersion) {
		super();
		_plugins = plugins;
		_bizApiPlugins = bizApiPlugins;
		_mainEntrance = mainPlugin;
		_commonFeatures = commonFeatures;
		_version = version;
		this._bizVersion = _bizVersion;
	}
	
	public ApiPluginDescription[] getApiPlugins() {
		return _bizApiPlugins;
	}
	public String getBizVersion() {
		return _bizVersion;
	}
	public String[] getCommonFeatures() {
		return _commonFeatures;
	}
	/**
	 * Returns the object passed to the constructor as mainPlugin.
	 */
	public MainEntranceDescription getEntranceplugin() {
		return _mainEntrance;
	}
	public PluginDescription[] getPlugins() {
		return _plugins;
	}
	public int getVersion() {
		return _version;
	}
	
	public void setBizVersion(String _bizVersion) {
		this._bizVersion = _bizVersion;
	}
}
