/*
 * Callback contract for plugin updates: overall start and success, plus per-plugin download start,
 * progress, success, and failure with an error code.
 */
package com.mellario.plugin.api.biz;

public interface BizPluginUpdateListener {
	public void onPluginUpdateStarted();
	public void onPluginUpdateSucceed();
	public void onPluginDownloadStarted(String pluginId, int progress);
	public void onPluginDownloadProcess(String pluginId, int progress);
	public void onPluginDownloadSucceed(String pluginId, int progress);
	public void onPluginDownloadFailed(String pluginId, int errorCode);
}
