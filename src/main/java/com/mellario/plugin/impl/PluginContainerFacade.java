/*
 * Builds every built-in container service and registers it in the given feature registry. It first
 * publishes the registry to FeatureRegistryHolder and stores the application instance under
 * "androidContext". It then creates the status manager, local-info handler, download provider,
 * dependent manager, initializer, activity and fragment helpers, activity stack, and the dynamic
 * loading and update objects. Later objects receive earlier ones through their constructors, so
 * the creation order must be kept. PluginContainer reads several of these back by canonical name
 * right after calling initPlugin.
 */
package com.mellario.plugin.impl;

import android.content.Context;

import com.mellario.android.download.DownloadImpl;
import com.mellario.android.download.IDownloadProvider;
import com.mellario.plugin.api.IActivityAssigner;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginDependentManager;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.IPluginLocalInfoHandler;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.IPluginUpdateListener;
import com.mellario.plugin.api.IPluginUpdateManager;
import com.mellario.plugin.api.activity.ActivityStack;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.dynamic.DynamicPluginInitMgr;
import com.mellario.plugin.dynamic.DynamicPluginsLoader;

public class PluginContainerFacade implements IPluginFacade {

	@Override
	public void initPlugin(IFeatureRegistry featureRegistry) {
		// Published before any service is built, so the holder points at this registry for the
		// rest of setup.
		FeatureRegistryHolder.setFeatureRegisry(featureRegistry);
		featureRegistry.registerFeature("androidContext", PluginApplication.getInstance());

		PluginStatusManager pluginStatusManager = new PluginStatusManager();
		featureRegistry.registerFeature(IPluginStatusManager.class.getCanonicalName(), pluginStatusManager);

		PluginLocalInfoHandlerImpl pluginLocalInfoHandlerImpl = new PluginLocalInfoHandlerImpl(featureRegistry);
		featureRegistry.registerFeature(IPluginLocalInfoHandler.class.getCanonicalName(), pluginLocalInfoHandlerImpl);

		// The context is read back under the key registered above and handed to the downloader.
		Context androidCt = featureRegistry.queryFeature("androidContext");
		DownloadImpl provider = new DownloadImpl(androidCt);
		featureRegistry.registerFeature(IDownloadProvider.class.getCanonicalName(), provider);

		// Created as the concrete PluginDependentManager; the cast when the dynamic init manager
		// is built depends on this.
		IPluginDependentManager pluginDependentManager = new PluginDependentManager();
		featureRegistry.registerFeature(IPluginDependentManager.class.getCanonicalName(), pluginDependentManager);

		// The initializer shares the same status and dependent manager instances that are
		// registered here.
		PluginInitializer pluginInitializer = new PluginInitializer(featureRegistry, pluginStatusManager,
				pluginDependentManager);
		featureRegistry.registerFeature(PluginInitializer.class.getCanonicalName(), pluginInitializer);

		IActivityAssigner aa = new ActivityAssignerImpl();
		featureRegistry.registerFeature(IActivityAssigner.class.getCanonicalName(), aa);

		IFragmentInstancePool fp = new FragmentInstancePoolImpl();
		featureRegistry.registerFeature(IFragmentInstancePool.class.getCanonicalName(), fp);

		featureRegistry.registerFeature(ActivityStack.class, ActivityStack.getActivityStack());
		// Signature checking is set up from the registry after the activity-related services are
		// in it.
		SignatureUtil.init(featureRegistry);

		DynamicPluginInitMgr dpi = new DynamicPluginInitMgr((PluginDependentManager) pluginDependentManager);
		featureRegistry.registerFeature(DynamicPluginInitMgr.class.getCanonicalName(), dpi);
		
		DynamicPluginsLoader dpl = new DynamicPluginsLoader(dpi, pluginInitializer, featureRegistry, pluginStatusManager);
		featureRegistry.registerFeature(DynamicPluginsLoader.class.getCanonicalName(), dpl);
		
		// The update manager combines the local-info handler, downloader, status manager and
		// dynamic loader built above.
		IPluginUpdateManager pus = new PluginUpdateManagerImpl(pluginLocalInfoHandlerImpl, provider, pluginStatusManager, dpl);
		featureRegistry.registerFeature(IPluginUpdateManager.class.getCanonicalName(), pus);

		// The update listener is wired to the update manager and the application instance.
		IPluginUpdateListener puu = new PluginUpdateListener(pus,
				PluginApplication.getInstance());
		featureRegistry.registerFeature(IPluginUpdateListener.class.getCanonicalName(), puu);
	}

}
