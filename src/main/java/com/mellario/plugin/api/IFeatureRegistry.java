/*
 * Stores service instances keyed by feature name or class. Queries return them cast to whatever
 * type the caller chooses.
 */
package com.mellario.plugin.api;

public interface IFeatureRegistry {

	/**
	 * 注册一个feature的服务实例
	 */
	void registerFeature(String featureName,Object serverInstance);
	
	void registerFeature(Class<?> featureName,Object serverInstance);
	
	/**
	 * 获取一个服务实例
	 */
	<F> F queryFeature(String featureName);
	<F> F queryFeature(Class<?> featureName);
	
	void destory();
	
}
