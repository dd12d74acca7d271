/*
 * Static boot flags and description versions for the plugin container, plus lookups through the
 * registry held by FeatureRegistryHolder.
 */
package com.mellario.plugin.api.util;

import android.content.Context;

import com.mellario.plugin.api.IPluginDependentManager;
import com.mellario.plugin.api.bean.PluginDescription;

import java.io.File;

public class PluginUtil {

	// 插件容器已启动成功
	public static volatile boolean PluginsBooted = false;
	// 插件容器正在启动
	public static volatile boolean PluginsBooting = false;
	// 有页面在容器启动完成前被打开
	public static volatile boolean exceptionBoot = false;

	// 当前插件描述文件的版本
	public static int PluginDescVersion;
	// 当前插件描述文件的业务版本
	public static String bizVersion;

	/**
	 * 插件仓库目录：<filesDir>/repo
	 */
	public static String getPluginRepoPath() {
		// Needs a registry set in FeatureRegistryHolder that provides the "androidContext"
		// feature.
		Context context = FeatureRegistryHolder.getFeatureRegisry().queryFeature("androidContext");
		// A files dir of /data/app/files gives /data/app/files/repo.
		return context.getFilesDir().getAbsolutePath() + File.separator + "repo";
	}

	/**
	 * 获取提供该feature的插件描述
	 */
	public static PluginDescription getPluginByFeatureName(String featureName) {
		// Delegates to the IPluginDependentManager feature, which is looked up by class.
		IPluginDependentManager manager = FeatureRegistryHolder.getFeatureRegisry().queryFeature(
				IPluginDependentManager.class);
		return manager.getPluginByFeatureName(featureName);
	}
}
