/*
 * Collects finished log records as JSON strings in one static list and hands a copy to the app's
 * PluginLogNotify, found in the feature registry, when notifyLogReady is called.
 */
package com.mellario.plugin.log;

import android.util.Log;

import com.mellario.plugin.api.log.PluginLogNotify;
import com.mellario.plugin.api.util.FeatureRegistryHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件日志管理类
 * 
 *
 */
public class PluginLogUtil {

	private static final String TAG = PluginLogUtil.class.getName();

	private static List<String> jsonLogList = new ArrayList<String>();

	public static void addLog(PluginLog jsonLog) {
		jsonLogList.add(jsonLog.toJsonString());
	}

	public static void notifyLogReady() {
		Log.i(TAG, "通知应用发送容器日志");
		PluginLogNotify pluginLogNotify = FeatureRegistryHolder.getFeatureRegisry().queryFeature(PluginLogNotify.class);
		// A copy is passed so that clearing the shared list afterwards does not empty what the
		// listener received.
		List<String> logList = new ArrayList<String>();
		logList.addAll(jsonLogList);
		if (pluginLogNotify != null) {
			pluginLogNotify.onLogReady(logList);
			// Logs are cleared only after delivery, and without a listener they stay queued for
			// the next call.
			jsonLogList.clear();
		} else {
			Log.w(TAG, "无法发送容器日志,插件App没有实现PluginLogNotify");
		}
	}
	
	/**
	 * This is an instance method, but it appends to the same static list as the static addLog.
	 */
	public void addLog(String logJson) {
		jsonLogList.add(logJson);
	}
}
