/*
 * Initializes a plugin only after recursively initializing the plugins it depends on. It then
 * loads the plugin's facade, checks that every declared dependent feature can be found, and gives
 * the facade a registry view scoped to that plugin. After that it builds the plugin's resources,
 * records the plugin as STARTED and notifies any listener. The status manager holds the shared
 * state: a plugin whose status is STARTED is skipped, so repeated calls and dependencies shared by
 * several plugins are initialized once. When PluginConfig.checkDepsFeature is on, the inner
 * registry view limits queries to declared or platform-common features, and it logs registrations
 * of undeclared features. That view reads the common features from pluginSet, so
 * setPluginSetDescription must be called before it answers a query for a feature outside the
 * plugin's dependency list.
 */
package com.mellario.plugin.impl;

import android.util.Log;

import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginDependentManager;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.PluginConfig;
import com.mellario.plugin.api.PluginStateNotifySupport;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.util.Constants;
import com.mellario.plugin.api.util.PluginStatus;
import com.mellario.plugin.api.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 插件初始化相关类
 * 
 * 
 */
public class PluginInitializer {
	private static final String TAG = PluginInitializer.class.getName();
	private final IFeatureRegistry featureRegistry;
	private final PluginStatusManager pluginStatusManager;
	private IPluginDependentManager pluginDependentManager;
	private PluginSetDescription pluginSet;

	public PluginInitializer(IFeatureRegistry featureRegistry,
			IPluginStatusManager pluginStatusManager,
			IPluginDependentManager pluginDependentManager) {
		super();
		this.featureRegistry = featureRegistry;
		// The interface is cast to the concrete PluginStatusManager, so passing any other
		// implementation throws ClassCastException at construction.
		this.pluginStatusManager = (PluginStatusManager) pluginStatusManager;
		this.pluginDependentManager = pluginDependentManager;
	}

	private void checkDepsFeatures(PluginDescription pluginDesc) {
		// 检查依赖的的Feature
		String[] depDeatures = pluginDesc.getDeptsFeature();
		// A null or empty dependency list means there is nothing to check.
		if (depDeatures != null && depDeatures.length > 0) {
			for (String featureName : depDeatures) {
				Object feature = featureRegistry.queryFeature(featureName);
				// fragment 无法注册
				if (feature == null && !isFragment(featureName)) {
					throw new RuntimeException("插件 " + pluginDesc + " 依赖的feature："
							+ featureName + " 为空，请检查！");
				}
			}
		}
	}

	/**
	 * 判断该包名是否是一个Fragment.
	 * 
	 * @param className
	 * @return
	 */
	private boolean isFragment(String className) {
		IFragmentInstancePool pool = featureRegistry.queryFeature(IFragmentInstancePool.class);
		return pool.getFragment(className) != null;
	}

	private boolean isPluginInitialized(PluginDescription pluginDesc) {
		// A plugin with no recorded status, or with any status other than STARTED, counts as not
		// initialized and will be initialized again.
		if (pluginStatusManager.getPluginStatus(pluginDesc.getPluginId()) != null) {
			return pluginStatusManager
					.getPluginStatus(pluginDesc.getPluginId()).equals(
							PluginStatus.STARTED);

		} else {
			return false;
		}
	}

	private void notifyPluginStarted(PluginDescription pluginDesc) {
		PluginStateNotifySupport pluginStateNotifySupport = featureRegistry
				.queryFeature(PluginStateNotifySupport.class);

		// The started-notifier is optional; when it is not registered, the plugin still counts as
		// started and only a debug line is logged.
		if (pluginStateNotifySupport != null) {
			if (Constants.DEBUG)
				Log.i(TAG, String.format("插件加载完毕%s-%s",
						pluginDesc.getPluginId(), pluginDesc.getVersion()));
			pluginStateNotifySupport.notifyStarted(pluginDesc);
		} else {
			if (Constants.DEBUG)
				Log.i(TAG, "没有对应的插件启动成功实现，忽略！");
		}
	}

	/**
	 * 给定pluginDesc 将先解决依赖后初始化本插件
	 * 
	 * @param pluginDesc
	 */
	public void initPlugin(PluginDescription pluginDesc) {
		// This early return ends the recursion for plugins that have already started, including a
		// dependency reached through two different parents.
		if (isPluginInitialized(pluginDesc)) {
			return;
		}
		
		long nowTime = System.currentTimeMillis();
		// 获取依赖的插件
		// 计算依赖所需时间
		PluginDescription[] depPlugins = pluginDependentManager
				.getDependentPlugins(pluginDesc);
		long elapsed = TimeUtil.calBetweenTime(nowTime,
				System.currentTimeMillis());
		if (Constants.DEBUG)
			Log.d(TAG, pluginDesc.getPluginId() + "的依赖解决的时间" + elapsed + " ms");

		// Initialization is depth-first, so dependencies come before this plugin. A dependency
		// whose facade is null is only logged by its own call, and this plugin still proceeds.
		if (depPlugins != null && depPlugins.length > 0) {
			for (PluginDescription depPlugin : depPlugins) {
				initPlugin(depPlugin);
			}
		}

		if (Constants.DEBUG)
			Log.i(TAG,
					String.format("正在初始化插件%s-%s", pluginDesc.getPluginId(),
							pluginDesc.getVersion()));

		nowTime = System.currentTimeMillis();

		// 创建插件的PluginFacade
		IPluginFacade pluginFacade = PluginFacadeLoader
				.getPluginFacade(pluginDesc);
		// 记录将插件载入classloader的运行时间
		elapsed = TimeUtil.calBetweenTime(nowTime,
				System.currentTimeMillis());
		if (Constants.DEBUG)
			Log.d(TAG, pluginDesc.getPluginId() + "载入classloader的时间" + elapsed
					+ " ms");

		// With a null facade the status is left unchanged, so a later initPlugin call for the same
		// plugin tries again.
		if (pluginFacade != null) {
			nowTime = System.currentTimeMillis();
			// 检查插件依赖的Feature
			checkDepsFeatures(pluginDesc);
			// 记录验证依赖用去的时间
			elapsed = TimeUtil.calBetweenTime(nowTime,
					System.currentTimeMillis());
			if (Constants.DEBUG)
				Log.d(TAG, pluginDesc.getPluginId() + "检查依赖的时间" + elapsed
						+ " ms");

			// 将该插件的FeatureReigstry传递给PluginFacade
			// 进入给插件初始化
			pluginFacade.initPlugin(new PluginFeatureRegistry(pluginDesc));
			nowTime = System.currentTimeMillis();

			// Resources are built only after the facade has initialized. If the APK is missing,
			// this throws and the plugin is not marked STARTED, even though its facade has already
			// run.
			PluginResource.createOrGetResource(pluginDesc);
			// 记录初始化Resource需要的时间
			elapsed = TimeUtil.calBetweenTime(nowTime,
					System.currentTimeMillis());
			if (Constants.DEBUG)
				Log.d(TAG, pluginDesc.getPluginId() + "的初始化Resource的时间" + elapsed
						+ " ms");

			// 将插件的初始化状态写入状态机
			pluginStatusManager.setPluginStatus(pluginDesc.getPluginId(),
					pluginDesc.getVersion(), PluginStatus.STARTED);

			// Listeners are notified only after the status is set, so a status query made from the
			// listener already sees STARTED.
			notifyPluginStarted(pluginDesc);
		} else {
			Log.e(TAG, "pluginFacade 为空初始化插件失败.");
		}
	}

	/**
	 * The replacement manager is used by every later initPlugin call, including recursive ones.
	 */
	public void setPluginDepsMgr(IPluginDependentManager pluginDependentManager) {
		this.pluginDependentManager = pluginDependentManager;
	}

	/**
	 * This is a non-static inner class, so every query reads the outer featureRegistry and the
	 * current pluginSet at call time.
	 */
	private class PluginFeatureRegistry implements IFeatureRegistry {

		private final PluginDescription plugin;

		public PluginFeatureRegistry(PluginDescription plugin) {
			super();
			this.plugin = plugin;
		}

		private boolean containFeature(List<String> features, String feature) {
			for (String fName : features) {
				if (fName.equals(feature)) {
					return true;
				}
			}
			return false;
		}

		private List<String> getCommonFeatures() {
			if (pluginSet.getCommonFeatures() != null) {
				return Arrays.asList(pluginSet.getCommonFeatures());
			} else {
				return new ArrayList<String>();
			}
		}

		private List<String> getDepsFeatures() {
			if (plugin.getDeptsFeature() != null) {
				return Arrays.asList(plugin.getDeptsFeature());
			} else {
				return new ArrayList<String>();
			}
		}

		private List<String> getProvidedFeatures() {

			if (plugin.getCapability() != null) {
				return Arrays.asList(plugin.getCapability());
			} else {
				return new ArrayList<String>();
			}
		}
		
		/**
		 * For example, "androidContext" passes, and so does any name containing
		 * "com.mellario.plugin", such as an API interface's canonical name, even if it is not
		 * listed in the plugin set's common features.
		 */
		private boolean isPlatfromCommonFeature(List<String> commonFeatures, String feature) {
			return commonFeatures.contains(feature) || feature.contains("com.mellario.plugin") || feature.equals("androidContext");
		}

		/**
		 * Nothing is released here; the wrapped global registry is not touched.
		 */
		@Override
		public void destory() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public <F> F queryFeature(Class<?> featureClass) {
			// A class is keyed by its canonical name, so querying by class and by that name
			// reaches the same entry.
			return (F) queryFeature(featureClass.getCanonicalName());
		}

		@SuppressWarnings("unchecked")
		@Override
		public <F> F queryFeature(String featureName) {
			Object result = null;
			// The static flag is read on every call, so changing it affects registries that have
			// already been handed out.
			if ( PluginConfig.checkDepsFeature ) {
				// The dependency list is checked first. The common-feature lookup, which
				// dereferences pluginSet, is reached only for names that are not declared
				// dependencies.
				if (!containFeature(getDepsFeatures(), featureName) && !isPlatfromCommonFeature(getCommonFeatures(), featureName)) {
					throw new RuntimeException(
							String.format("试图获取不属于该插件的feature:%s，请检查依赖", featureName));
				} else {
					if (Constants.DEBUG) {
						Log.i(TAG, "获取依赖的Feature：" + featureName);
					}
					result = featureRegistry.queryFeature(featureName);
				}
			} else {
				result = featureRegistry.queryFeature(featureName);
			}
			
			return (F) result;
		}

		@Override
		public void registerFeature(Class<?> featureClass, Object feature) {
			// Registration by class uses the canonical name, which matches the key used by
			// queryFeature(Class).
			registerFeature(featureClass.getCanonicalName(), feature);
		}

		@Override
		public void registerFeature(String featureName, Object feature) {
			// The provided features are the plugin's declared capabilities; without checking, no
			// comparison or log happens at all.
			if ( PluginConfig.checkDepsFeature ) {
				// 未在描述文件中声明的能力只记录错误日志，仍会注册
				if (getProvidedFeatures().contains(featureName)) {
					if (Constants.DEBUG)
						Log.i(TAG, "注册Feature：" + featureName);
				} else {
					Log.e(TAG,
							String.format("该Feature:%s 没有在描述文件里体现，请检查！",
									featureName));
		
				}
			}
			// The feature is registered in every case, so the check above never blocks a
			// registration.
			featureRegistry.registerFeature(featureName, feature);
		}

	}

	public void setPluginSetDescription(PluginSetDescription pluginSetDesc) {
		this.pluginSet = pluginSetDesc;
	}
}
