/*
 * Keeps a list of IPluginStateNotify listeners and relays start events to each one. It remembers
 * when all plugins have started, so later callers can ask.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.bean.PluginDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginStateNotifySupport {

	/**
	 * The list is synchronized so listeners can be added or removed from other threads.
	 */
	private List<IPluginStateNotify> notifyList = Collections.synchronizedList(new ArrayList<IPluginStateNotify>());

	private boolean isAllPluginsStarted = false;
	
	public void addPluginNotify(IPluginStateNotify pluginNotify){
		notifyList.add(pluginNotify);
	}
	
	public boolean isAllPluginsStarted() {
		return this.isAllPluginsStarted;
	}

	public void notifyAllStarted() {
		// The flag is set before any listener is called, so listeners already see
		// isAllPluginsStarted as true.
		isAllPluginsStarted = true;
		// Loops over a snapshot, so a listener that removes itself during its callback cannot
		// cause a ConcurrentModificationException.
		for(IPluginStateNotify pluginNotify : new ArrayList<IPluginStateNotify>(notifyList)){
			pluginNotify.notifyAllStarted();
		}
	}
	
	public void notifyStarted(PluginDescription pluginDescription){
		for(IPluginStateNotify pluginNotify : new ArrayList<IPluginStateNotify>(notifyList)){
			pluginNotify.notifyStarted(pluginDescription);
		}
	}
	public void removeNotify(IPluginStateNotify pluginNotify){
		if(pluginNotify != null){
			notifyList.remove(pluginNotify);
		}
	}
}
