/*
 * Builds the plugin container and boots every plugin described in local storage. The constructor
 * reuses or creates the shared feature registry and registers a state-notify support that holds
 * the optional listener. It then lets PluginContainerFacade fill the registry with the built-in
 * managers, reads four of them back into fields and registers the caller's common features.
 * start() must follow construction. It loads the plugin set, feeds it to the managers and
 * initializer, and starts API plugins before ordinary ones. It then notifies listeners, records a
 * boot log and prunes the plugin repository on a background thread.
 */
package com.mellario.plugin.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mellario.plugin.api.CommonFeature;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IPluginContainer;
import com.mellario.plugin.api.IPluginDependentManager;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.IPluginLocalInfoHandler;
import com.mellario.plugin.api.IPluginStateNotify;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.PluginStateNotifySupport;
import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.exception.PluginsBootException;
import com.mellario.plugin.api.util.Constants;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginUtil;
import com.mellario.plugin.api.util.TimeUtil;
import com.mellario.plugin.log.PluginLog;
import com.mellario.plugin.log.PluginLogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginContainer implements IPluginContainer {

	private static final String TAG = "PluginContainer";
	/**
	 * Lookup table for services, keyed by canonical class name or by class; it is shared through
	 * FeatureRegistryHolder.
	 */
	private IFeatureRegistry featureRegistry;
	private IPluginFacade pluginFacade;
	/**
	 * Assigned only in start(); the pruning thread reads it after a successful boot.
	 */
	private PluginSetDescription pluginSet;
	private final PluginInitializer pluginInitializer;
	private final IPluginLocalInfoHandler pluinLocalInfoHandler;
	private final IPluginDependentManager pluginDependentManager;
	private final PluginStatusManager pluginStatusManager;
	private final Context context;

	public PluginContainer(Context context, CommonFeature[] commonFeature, IPluginStateNotify notify) {
		Log.i(TAG, "正在初始化容器......");
		this.context = context;
		// Reuse the registry already held globally if there is one, so services registered earlier
		// stay visible; otherwise create a fresh one.
		featureRegistry = FeatureRegistryHolder.getFeatureRegisry();
		if (featureRegistry == null) {
			featureRegistry = new FeatureRegistryImpl();
		}
		// 注入容器和所有插件的监听器
		PluginStateNotifySupport notifySupport = new PluginStateNotifySupport();
		if (notify != null) {
			notifySupport.addPluginNotify(notify);
		}
		// Registered before the facade runs, so the listener set exists before any plugin or
		// manager is created.
		this.featureRegistry.registerFeature(PluginStateNotifySupport.class.getCanonicalName(), notifySupport);
		pluginFacade = new PluginContainerFacade();
		// The facade registers the status manager, local-info handler, dependent manager and
		// initializer that the four lookups below read back, so it must run first.
		pluginFacade.initPlugin(featureRegistry);
		pluinLocalInfoHandler = featureRegistry.queryFeature(IPluginLocalInfoHandler.class
				.getCanonicalName());
		pluginDependentManager = featureRegistry.queryFeature(IPluginDependentManager.class
				.getCanonicalName());
		pluginStatusManager = featureRegistry.queryFeature(IPluginStatusManager.class
				.getCanonicalName());

		pluginInitializer = featureRegistry.queryFeature(PluginInitializer.class.getCanonicalName());
		// 服务注册：公共服务注册
		registerCommonFeature(commonFeature);
	}

	/**
	 * Tells all listeners the container has started, or only logs if no notify support is found by
	 * class; repository pruning is scheduled in either case.
	 */
	private void notifyContainerStarted() {
		PluginStateNotifySupport pssp = featureRegistry
				.queryFeature(PluginStateNotifySupport.class);
		if (pssp != null) {
			if (Constants.DEBUG) {
				Log.i(TAG, "通知容器启动成功");
			}
			pssp.notifyAllStarted();
		} else {
			if (Constants.DEBUG) {
				Log.i(TAG, "没有对应的容器启动成功通知实现，忽略！");
			}
		}
		deleteUnusedPlugin();
	}

	private void deleteUnusedPlugin() {
		// Runs on its own thread so start() returns without waiting for recursive file deletion.
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (Constants.DEBUG) {
					Log.i(TAG, "检查删除不用的插件版本");
				}
				// API plugins and ordinary plugins are merged into one list, because both kinds
				// keep their files in the same repository.
				List<PluginDescription> pList = new ArrayList<PluginDescription>();
				if (pluginSet.getApiPlugins() != null && pluginSet.getApiPlugins().length > 0) {
					Collections.addAll(pList, pluginSet.getApiPlugins());
				}

				if (pluginSet.getPlugins() != null && pluginSet.getPlugins().length > 0) {
					Collections.addAll(pList, pluginSet.getPlugins());
				}
				
				String pluginRepoPath = PluginUtil.getPluginRepoPath();
				File repPath = new File(pluginRepoPath);
				File[] repoFiles = repPath.listFiles();
				
				// Each top-level repository entry is treated as a plugin id directory, except the
				// "plugin.description" entry, which is always kept.
				for (File f : repoFiles) {
					if (f.getName().equals("plugin.description")) {
						continue;
					}
					boolean inUse = false;
					for (PluginDescription p : pList) {
						// For a matching id, only the version subdirectory whose name equals the
						// declared version survives. Example: plugin "a" declared at version 3
						// with a/2 and a/3 on disk, so a/2 is deleted.
						if (p.getPluginId().equals(f.getName())) {
							inUse = true;
							File[] versionDirs = f.listFiles();
							for (File file : versionDirs) {
								
								// The version is turned into a string by concatenating it with ""
								// so it can be compared to the directory name.
								if (!file.getName().equals(p.getVersion() + "")) {
									if (Constants.DEBUG) {
										Log.i(TAG, "准备删除不用的插件版本" + file.getAbsolutePath());
									}
									deleteDir(file);
								} 
							}
							// The first description with this id decides what is kept; later
							// duplicates are not checked.
							break;
						} 
					}
					
					// A directory whose name matches no current plugin id is removed with all its
					// versions.
					if (!inUse) {
						if (Constants.DEBUG) {
							Log.i(TAG, "准备删除不用的插件" + f);
						}
						deleteDir(f);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Deletes depth-first: children first, then the directory itself, because File.delete fails on
	 * a non-empty directory. A missing path or a failed delete is only logged (in DEBUG) and does
	 * not stop the walk.
	 */
	private void deleteDir(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				boolean deleted = file.delete();
				if (deleted) {
					if (Constants.DEBUG) {
						Log.i(TAG, "成功删除" + file.getAbsolutePath());
					}
				} else {
					if (Constants.DEBUG) {
						Log.e(TAG, "删除失败" + file.getAbsolutePath());
					}
				}
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteDir(files[i]);
				}
				boolean deleted = file.delete();
				if (deleted) {
					if (Constants.DEBUG) {
						Log.i(TAG, "成功删除" + file.getAbsolutePath());
					}
				} else {
					if (Constants.DEBUG) {
						Log.e(TAG, "删除失败" + file.getAbsolutePath());
					}
				}
			}
		} else {
			if (Constants.DEBUG) {
				Log.i(TAG, "所删除的文件不存在" + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Any exception from any step, including a single plugin's init, aborts the rest of the boot.
	 */
	@Override
	public void start() throws PluginsBootException {
		Log.i(TAG, "容器正在启动......");
		long t0 = System.currentTimeMillis();
		try {
			// 获得本地的插件信息
			pluginSet = this.pluinLocalInfoHandler.getLocalPluginsInfo();

			// With no plugin set, only a warning is logged; no manager is initialized, no listener
			// is notified and no boot log is written.
			if (pluginSet != null) {
				// 服务注册：注册服务描述信息
				featureRegistry.registerFeature(PluginSetDescription.class, pluginSet);

				// Published into static fields of PluginUtil so other code can read the
				// description and business versions without the set.
				PluginUtil.PluginDescVersion = pluginSet.getVersion();
				PluginUtil.bizVersion = pluginSet.getBizVersion();

				// 注入各个附属manager管理类，提供相关管理功能
				pluginDependentManager.init(pluginSet);
				pluginStatusManager.init(pluginSet);

				// 设置应用容器的插件描述
				pluginInitializer.setPluginSetDescription(pluginSet);

				// API plugins are initialized before ordinary plugins.
				ApiPluginDescription[] apiPlugins = pluginSet.getApiPlugins();
				if (apiPlugins != null) {
					for (ApiPluginDescription p : apiPlugins) {
						long t1 = System.currentTimeMillis();
						pluginInitializer.initPlugin(p);
						Log.i(TAG, "插件 " + p.getPluginId() + " 启动成功!");
						long t2 = System.currentTimeMillis();
						// Time spent in this single plugin's init, logged in ms when DEBUG is on.
						long pluginBootTime = TimeUtil.calBetweenTime(t1, t2);
						if (Constants.DEBUG) {
							Log.d(TAG, "插件 " + p.getPluginId() + " 启动花费的时间为" + pluginBootTime + " ms");
						}
					}
				}
				PluginDescription[] plugins = pluginSet.getPlugins();
				if (plugins != null) {
					for (PluginDescription p : plugins) {
						long t1 = System.currentTimeMillis();
						pluginInitializer.initPlugin(p);
						Log.i(TAG, "插件 " + p.getPluginId() + " 启动成功!");
						long t2 = System.currentTimeMillis();
						long pluginBootTime = TimeUtil.calBetweenTime(t1, t2);
						if (Constants.DEBUG) {
							Log.d(TAG, "插件 " + p.getPluginId() + " 启动花费的时间为" + pluginBootTime + " ms");
						}
					}
				} else {
					// Warns only about the ordinary list; API plugins may already have been
					// started.
					Log.w(TAG, "容器没有任何插件");
				}
				Log.i(TAG, "容器启动成功!");
				long t1 = System.currentTimeMillis();
				long bootTime = TimeUtil.calBetweenTime(t0, t1);
				Log.d(TAG, "容器启动花费的时间为" + bootTime + " ms");
				notifyContainerStarted();
				
				// The success record carries the stored message of the last failed boot, or "" if
				// none was stored.
				PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.STARTSUCCEED)
						.setAppPluginVersion(pluginSet.getVersion()).setBootTime(bootTime)
						.setDefinedExceptionMessage(getLastBootError()));
				PluginLogUtil.notifyLogReady();

			} else {
				Log.w(TAG, "容器没有任何插件描述文件信息");
			}

		} catch (Exception e) {
			Log.e(TAG, "容器启动异常:", e);
			// The registry is destroyed both here and in the holder, and the facade reference is
			// dropped.
			featureRegistry.destory();
			FeatureRegistryHolder.destory();
			pluginFacade = null;

			String error = "";
			if (context != null) {
				StackTraceElement[] ste = e.getStackTrace();
				StringBuilder crashBuilder = new StringBuilder(error);
				for (StackTraceElement s : ste) {
					crashBuilder.append("          at ").append(s.getClassName()).append(".java(")
							.append(s.getMethodName()).append(":").append(s.getLineNumber()).append(")")
							.append("\n");
				}
				SharedPreferences bootCrash = context.getSharedPreferences("crash",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = bootCrash.edit();
				edit.putString("bootCrashMsg", crashBuilder.toString());
				// commit() writes synchronously, so the trace is stored before the exception
				// leaves this method.
				edit.commit();
			}
			// The original exception is wrapped and rethrown to the caller.
			throw new PluginsBootException(e);
		}
		
	}

	/**
	 * Reads the trace saved by a failed start(), returning "" when none exists.
	 */
	private String getLastBootError() {
		SharedPreferences sp = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
		return sp.getString("bootCrashMsg", "");
	}

	@Override
	public void stop() {
		Log.i(TAG, "容器正在关闭......");
	}

	private void registerCommonFeature(CommonFeature[] features) {
		// A null or empty array registers nothing; each feature is keyed by its feature class.
		if (features != null && features.length > 0) {
			for (CommonFeature f : features) {
				featureRegistry.registerFeature(f.getFeatureClass(), f.getFeature());
				if (Constants.DEBUG) {
					Log.i(TAG, "正在注册CommonFeature: " + f.getFeatureClass());
				}
			}
		}
	}

}
