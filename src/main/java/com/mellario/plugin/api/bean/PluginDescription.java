/*
 * Metadata for one plugin: id, version, checksum, download location, entrance class, description
 * text, and lists of dependencies and capabilities. Identity rests only on id, md5, url and
 * version, so entrance, description and both arrays are ignored by equals and hashCode. The url is
 * the one field that can change after construction.
 */
package com.mellario.plugin.api.bean;

public class PluginDescription {
	
	private final String _entrance;// 插件入口class
	private final String _pluginId;// 插件id
	private final int _version;// 插件版本
	private final String _md5;// 插件md5校验
	private String _url;// 插件url
	private final String _description;// 插件描述信息
	/**
	 * Both arrays are stored and returned as passed, without copying, so a change made through one
	 * reference shows up in every later getter call.
	 */
	private final String[] _deptsFeature;// 依赖的插件
	private final String[] _capability;// 能力清单

	public PluginDescription(
			String _pluginId, 
			String _md5,
			String _url, 
			String entrance,
			String _description, 
			int version,
			String[] deptsFeature, 
			String[] capability) {
		this._pluginId = _pluginId;
		this._version = version;
		this._md5 = _md5;
		this._url = _url;
		this._description = _description;
		this._deptsFeature = deptsFeature;
		this._capability = capability;
		_entrance = entrance;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PluginDescription other = (PluginDescription) obj;
		// Each string field uses the same rule: either both are null, or they are equal by
		// String.equals.
		if (_pluginId == null) {
			if (other._pluginId != null)
				return false;
		} else if (!_pluginId.equals(other._pluginId))
			return false;

		if (_md5 == null) {
			if (other._md5 != null)
				return false;
		} else if (!_md5.equals(other._md5))
			return false;

		if (_url == null) {
			if (other._url != null)
				return false;
		} else if (!_url.equals(other._url))
			return false;

		if (_version != other._version)
			return false;

		return true;
	}

	public String[] getCapability() {
		return _capability;
	}

	public String[] getDeptsFeature() {
		return _deptsFeature;
	}

	public String getDescription() {
		return _description;
	}

	public String getEntrance() {
		return _entrance;
	}

	public String getMd5() {
		return _md5;
	}

	public String getPluginId() {
		return _pluginId;
	}

	public String getUrl() {
		return _url;
	}

	public int getVersion() {
		return _version;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Uses the same four fields as equals. Example: all strings null and version 1 give 31,
		// then 961, then 29791, then 29791*31+1 = 923522.
		int result = 1;
		result = prime * result
				+ ((_pluginId == null) ? 0 : _pluginId.hashCode());
		result = prime * result + ((_md5 == null) ? 0 : _md5.hashCode());
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		result = prime * result + _version;
		return result;
	}

	/**
	 * url feeds equals and hashCode, so changing it on an instance already used as a hash key
	 * leaves that instance filed under its old hash.
	 */
	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public String toString() {
		// Produces id-version@hex-hash, for example "x-3@" followed by hashCode() in hex for
		// plugin "x" at version 3.
		return new StringBuffer().append(_pluginId)
				.append("-").append(_version).append("@")
				.append(Integer.toHexString(hashCode())).toString();
	}
}
