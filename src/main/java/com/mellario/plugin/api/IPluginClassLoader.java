/*
 * Exposes a plugin's ClassLoader through getSelf. HOLDER keeps one shared map from string keys to
 * loader instances.
 */
package com.mellario.plugin.api;

import java.util.HashMap;
import java.util.Map;

public interface IPluginClassLoader {
	
	public static final IHolder<IPluginClassLoader> HOLDER = new IHolder<IPluginClassLoader>() {
		
		// getImplMap returns this very map, so loaders are registered by putting entries into it
		// directly.
		private final Map<String, IPluginClassLoader> PlUGINGCLASSLOADERS = new HashMap<String, IPluginClassLoader>();

		public IPluginClassLoader getImpl(String impl) {
			return PlUGINGCLASSLOADERS.get(impl);
		};
		
		public Map<String, IPluginClassLoader> getImplMap() {
			return PlUGINGCLASSLOADERS;
		}
	};

	ClassLoader getSelf();
}
