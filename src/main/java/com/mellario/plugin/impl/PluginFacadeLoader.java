/*
 * Creates and caches one IPluginFacade per plugin id by loading the plugin's entrance class and
 * calling its no-argument constructor. An API plugin is remembered and loaded with a wrapper
 * around this class's own loader. Ordinary plugins are given the remembered API plugin's loader,
 * or this class's loader if no API plugin has been seen. So API plugins are expected to be
 * requested first. When loading fails, nothing is cached and null is returned, so a later call
 * tries again.
 */
package com.mellario.plugin.impl;

import android.util.Log;

import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.PluginDescription;

import java.util.HashMap;
import java.util.Map;

public class PluginFacadeLoader {
	
	/**
	 * The API plugin most recently passed to getPluginFacade; it picks the loader for ordinary
	 * plugins.
	 */
	public static PluginDescription interfacePlugin;
	private static Map<String, IPluginFacade> PLUGINFACADEMAP = new HashMap<String, IPluginFacade>();
	private static final String TAG = "PluginFacadeLoader";
	
	private static IPluginClassLoader getInterfaceClassLoader() {
		if (interfacePlugin != null) {
			// Looks up the API plugin's class loader by its id.
			return PluginClassLoader.HOLDER.getImpl(interfacePlugin.getPluginId());
		}
		return new IPluginClassLoader() {
			@Override
			public ClassLoader getSelf() {
				return PluginFacadeLoader.class.getClassLoader();
			}
		};
	}
	
	public static IPluginFacade getPluginFacade(PluginDescription pd) {
		
		
		// A cached facade is returned without creating a loader or an instance again.
		if (PLUGINFACADEMAP.get(pd.getPluginId()) == null) {
			IPluginClassLoader cloader = null;
			if (pd instanceof ApiPluginDescription) {
				interfacePlugin = pd;
				cloader = new IPluginClassLoader() {
					
					@Override
					public ClassLoader getSelf() {
						return PluginFacadeLoader.class.getClassLoader();
					}
				};
			} else {
				cloader = getInterfaceClassLoader();
			}
			
			// A null loader leaves the cache empty and the method returns null.
			IPluginClassLoader loader = PluginClassLoader.createOrGetClassLoader(pd, cloader);
			if(loader != null) {
				try {
					// The entrance names the facade class; a lookup, instantiation or access
					// failure is logged and nothing is cached.
					IPluginFacade facade = (IPluginFacade) loader.getSelf().loadClass(pd.getEntrance()).newInstance();
					PLUGINFACADEMAP.put(pd.getPluginId(), facade);
				} catch(ClassNotFoundException cnfe) {
					Log.e(TAG, "找不到对应 的插件Facade", cnfe);
				} catch(InstantiationException ie) {
					Log.e(TAG, "实例化失败", ie);
				} catch(IllegalAccessException iae) {
					Log.e(TAG, "参数错误", iae);
				}
			}
			
		} 
		// The cached facade, or null if loading failed.
		return PLUGINFACADEMAP.get(pd.getPluginId());
	}
}
