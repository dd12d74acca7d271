/*
 * Hands a plugin the IFeatureRegistry it uses during initPlugin.
 */
package com.mellario.plugin.api;

/**
 * 插件的初始化入口
 */
public interface IPluginFacade {

    void initPlugin(IFeatureRegistry registry);
}
