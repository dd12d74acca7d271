/*
 * Callback interface with one no-argument method for a download that succeeded.
 */
package com.mellario.plugin.impl;

public interface PluginDownloadListener {
	
	public abstract void onDownloadSucceed();

}
