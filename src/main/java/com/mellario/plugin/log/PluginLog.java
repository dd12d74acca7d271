/*
 * Builds one JSON log record through chained setters and renders it with toJsonString. The version
 * fields are static and shared by all records. The first setAppPluginVersion or
 * setAppPluginUpdateVersion call that finds -1 stores its value there, and every record
 * constructed afterwards starts with those versions already filled in. The int constants are
 * status codes for setLogType, and the string constants are ready-made failure texts for callers.
 */
package com.mellario.plugin.log;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLog {

	public static int GETDESCFILESUCCEED = 1;                                            // 成功获取插件描述文件
	public static int STARTSUCCEED = 2;                                                  // 启动成功
	public static int DOWNLOADPLGSUCCEED = 3;                                            // 插件下载成功
	public static int UPDDESFILESUCCEED = 4;                                             // 更新描述文件成功
	public static int PLUGINCONTAINERERROR = 5;                                          // 插件容器异常
	
	public static String GETDESCFILEFAILED = "获取插件描述文件错误";                  // 获取描述文件失败
	public static String STARTFAILED = "容器启动失败";                                    // 启动失败
	public static String DOWNLOADPLGFAILED = "插件下载失败";                              // 下载失败
	public static String UPDDESFILFAILED = "更新插件描述文件失败";     										  // 更新描述文件失败
	
	/**
	 * -1 means not yet known, and the constructor leaves the matching JSON key out while the value
	 * is -1.
	 */
	public static int APPPLUGINVERSION = -1;                                             // 应用中插件的版本号
	public static int APPPLUGINUPDATEVERSION = -1;                                       // 当前待更新的插件的版本号
	
	private JSONObject jsonObject = new JSONObject();
	
	public PluginLog() {
		try {
			// Every record carries this fixed container_version value.
			jsonObject.put("container_version", 42);
			if (APPPLUGINVERSION != -1) {
				jsonObject.put("plugin_version", APPPLUGINVERSION);
			}
			if (APPPLUGINUPDATEVERSION != -1) {
				jsonObject.put("new_version", APPPLUGINUPDATEVERSION);
			}
		} catch (JSONException e) {
			Log.e("PluginLog", "setLogType error: " + e.getMessage());
		}
	}
	
	/**
	 * 设置更新插件版本
	 * 
	 * @param newVersion 新的版本号
	 * 
	 * @return
	 */
	public PluginLog setAppPluginUpdateVersion(int newVersion) {
		// Only the first value is kept in the static field, but this record always gets the value
		// passed in, so a later call changes this record and not the shared one.
		if (APPPLUGINUPDATEVERSION == -1) {
			APPPLUGINUPDATEVERSION = newVersion;
		}
		try {
			jsonObject.put("new_version", newVersion);
		}catch (JSONException e) {
			Log.e("PluginLog", "setMessage error: " + e.getMessage());
		}
		return this;
	}

	/**
	 * 应用中插件的版本号
	 * 
	 * @param pluginVersion
	 * @return
	 */
	public PluginLog setAppPluginVersion(int pluginVersion) {
		if (APPPLUGINVERSION == -1) {
			APPPLUGINVERSION = pluginVersion;
		}
		try {
			jsonObject.put("plugin_version", pluginVersion);
		} catch (JSONException e) {
			Log.e("PluginLog", "setAppPluginVersion error: " + e.getMessage());
		}
		return this;
	}

	/**
	 * 插件加载时间
	 * 
	 * @param time
	 * 
	 * @return
	 */
	public PluginLog setBootTime(long time) {
		try {
			jsonObject.put("boot_time", time);
		} catch (JSONException e) {
			Log.e("PluginLog", "setBootTime error: " + e.getMessage());
		}
		return this;
	}
	
	public PluginLog setDefinedExceptionMessage(String message) {
		// Null or empty messages are ignored, leaving any earlier exception_desc in place.
		if (!TextUtils.isEmpty(message)) {
			try {
				jsonObject.put("exception_desc", message);
			} catch (JSONException e) {
				Log.e("PluginLog", "setDefinedExceptionMessage error: " + e.getMessage());
			}
		}
		return this;
	}
	
	public PluginLog setErrorMessage(String message) {
		// Same rule as above: an empty message keeps any earlier error_desc.
		if (!TextUtils.isEmpty(message)) {
			try {
				jsonObject.put("error_desc", message);
			} catch (JSONException e) {
				Log.e("PluginLog", "setErrorMessage : " + e.getMessage());
			}
		}
		return this;
	}
	
	/**
	 * 日志类型
	 * 
	 * @param type, 可取值：
	 * 							<br/><b>PluginLog.GETDESCFILESUCCEED</b> : 成功获取插件描述文件
	 * 							<br/><b>PluginLog.STARTSUCCEED</b> : 启动成功
	 * 							<br/><b>PluginLog.DOWNLOADPLGSUCCEED</b> : 插件下载成功
	 * 							<br/><b>PluginLog.UPDDESFILESUCCEED</b> : 更新描述文件成功
	 * 
	 * @return
	 */
	public PluginLog setLogType(int type) {
		try {
			// The type is stored as given, with no check that it is one of the listed codes.
			jsonObject.put("status", type);
		} catch (JSONException e) {
			Log.e("PluginLog", "setLogType error: " + e.getMessage());
		}
		return this;
	}
	
	public String toJsonString() {
		// JSONObject.put replaces an existing key, so a setter called twice leaves only its last
		// value in the output.
		return jsonObject.toString();
	}
}
