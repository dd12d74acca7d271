/*
 * Gives plugin code its own AssetManager, Resources and layout inflation. It also finds the
 * resource object for a class or a plugin id. HOLDER keeps one shared, string-keyed map of
 * instances.
 */
package com.mellario.plugin.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public interface IPluginResource {

	public static final IHolder<IPluginResource> HOLDER = new IHolder<IPluginResource>() {
		
		// getImplMap returns this very map, so resource objects are registered by putting entries
		// into it directly.
		private final Map<String, IPluginResource> PlUGINRESOURCES = new HashMap<String, IPluginResource>();

		public IPluginResource getImpl(String impl) {
			return PlUGINRESOURCES.get(impl);
		};
		
		public Map<String, IPluginResource> getImplMap() {
			return PlUGINRESOURCES;
		}
	};
	
    /**
     * Inflates the layout using this plugin's resources rather than those of the context alone.
     */
    View inflate(Context context, int resource, ViewGroup root,boolean attachToRoot);

	IPluginResource getResource(Class<?> clazz);
	
	IPluginResource getResource(String pluginId);

	AssetManager getAssets();

	Resources getResources();
}
