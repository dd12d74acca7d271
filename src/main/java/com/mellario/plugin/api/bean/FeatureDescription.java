/*
 * Immutable value pairing a feature name with a version number, with equality and hashing defined
 * over both fields.
 */
package com.mellario.plugin.api.bean;

public class FeatureDescription {
	private final String _featureName;
	private final int _version;
	public FeatureDescription(String _featureName, int _version) {
		super();
		this._featureName = _featureName;
		this._version = _version;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureDescription other = (FeatureDescription) obj;
		// A null name matches only another null name; in hashCode a null name counts as 0.
		if (_featureName == null) {
			if (other._featureName != null)
				return false;
		} else if (!_featureName.equals(other._featureName))
			return false;
		if (_version != other._version)
			return false;
		return true;
	}
	public String getFeatureName() {
		return _featureName;
	}
	public int getFeatureVersion() {
		return _version;
	}
	@Override
	public int hashCode() {
		// Example: name null and version 2 give 31*(31*1+0)+2 = 963.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_featureName == null) ? 0 : _featureName.hashCode());
		result = prime * result + _version;
		return result;
	}
	@Override
	public String toString() {
		return "FeatureDescription [_featureName=" + _featureName
				+ ", _version=" + _version + "]";
	}
	
}
