/*
 * Callback receiving the descriptions of plugins started after an update.
 */
package com.mellario.plugin.api.util;

import com.mellario.plugin.api.bean.PluginDescription;

import java.util.List;

/**
 * 插件更新后动态加载完毕的通知，由应用注册为feature
 */
public interface PluginUpdateStatusNotify {

	void onPluginStarted(List<PluginDescription> plugins);
}
