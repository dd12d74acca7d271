/*
 * Process-wide holder for one IFeatureRegistry, set, read and cleared through static methods.
 */
package com.mellario.plugin.api.util;

import com.mellario.plugin.api.IFeatureRegistry;

/**
 * 持有插件容器的全局FeatureRegistry
 */
public class FeatureRegistryHolder {

	/**
	 * Volatile, so a registry set or cleared on one thread is seen by readers on others.
	 */
	private static volatile IFeatureRegistry featureRegistry;

	/**
	 * Returns null before setFeatureRegisry runs or after destory.
	 */
	public static IFeatureRegistry getFeatureRegisry() {
		return featureRegistry;
	}

	public static void setFeatureRegisry(IFeatureRegistry registry) {
		featureRegistry = registry;
	}

	/**
	 * 容器销毁后释放，下次启动重新创建
	 */
	public static void destory() {
		featureRegistry = null;
	}
}
