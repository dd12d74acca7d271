package com.mellario.plugin.api.util;

/**
 * 插件的状态
 */
public enum PluginStatus {
	// 状态表中没有该插件的该版本
	NULL,
	// 插件未在描述文件中定义
	NOTDEFINED,
	// 已定义，尚未启动
	NOTSTARTED,
	// 新版本已下载
	DOWNLOADED,
	// 新版本已就绪，等待启动
	READYSTARTED,
	// 已启动
	STARTED
}
