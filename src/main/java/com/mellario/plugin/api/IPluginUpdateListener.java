/*
 * Callback on network connection, given a URL prefix and optionally a package name.
 */
package com.mellario.plugin.api;

public interface IPluginUpdateListener {
	void onNetConntected(String urlPrefix,String packageName);
	
	void onNetConntected(String urlPrefix);
}
