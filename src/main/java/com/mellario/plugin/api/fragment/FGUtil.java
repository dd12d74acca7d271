/*
 * Launches plugin fragments by wrapping them in host activities, and registers fragment classes
 * with services looked up through FeatureRegistryHolder. Registration finds a class's plugin id by
 * matching its class loader. It then assigns a host activity through IActivityAssigner, adds a
 * factory to IFragmentInstancePool and records the class-to-plugin mapping in
 * IPluginDependentManager, each keyed by canonical class name. A launch drops repeat requests for
 * the same fragment name and supplies a missing intent or context. build() then puts the fragment
 * name into the intent and aims it at the activity chosen by the assigner.
 */
package com.mellario.plugin.api.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.mellario.plugin.api.IActivityAssigner;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginDependentManager;
import com.mellario.plugin.api.activity.ActivityStack;
import com.mellario.plugin.api.activity.ISingleInstance;
import com.mellario.plugin.api.activity.SingleTopShardActivity;
import com.mellario.plugin.api.fragment.annotation.ActivityType;
import com.mellario.plugin.api.util.FeatureRegistryHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FGUtil {

	private static final String TAG = FGUtil.class.getName();

	/**
	 * Holds the time of the last accepted launch per fragment name, in milliseconds; any thread
	 * may read or update it.
	 */
	private static ConcurrentMap<String, Long> fgLaunchTimeMap = new ConcurrentHashMap<String, Long>();

	private static Intent build(Context context, Intent intent,
			String fragmentName) {
		// FIXME 将fragmentName放入intent中
		intent.putExtra("_fragment_", fragmentName);
		// The assigner picks the Activity class that hosts this fragment name; the returned class
		// becomes the intent's target.
		IActivityAssigner ActivityFactory = FeatureRegistryHolder
				.getFeatureRegisry().queryFeature(IActivityAssigner.class);

		// FIXME SingleTask
		Class<? extends Activity> activity = (Class<? extends Activity>) ActivityFactory
				.getAssociatedAcitivity(fragmentName);

		intent.setClass(context, activity);
		// The two flag checks are independent, so an activity that matches both gets NEW_TASK and
		// SINGLE_TOP together.
		if (ISingleInstance.class.isAssignableFrom(activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// FIXME SingleTopShard
		if (SingleTopShardActivity.class.isAssignableFrom(activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return intent;
	}

	public static Fragment getFragment(String fragmentName) {
		IFragmentInstancePool pool = FeatureRegistryHolder.getFeatureRegisry()
				.queryFeature(IFragmentInstancePool.class);
		// When no pool is registered this throws instead of returning null.
		if (pool != null) {
			return pool.getFragment(fragmentName);
		}
		throw new RuntimeException("IFragmentInstancePool实例为空");
	}

	private static String getPluginIdByClass(Class<?> clazz) {
		// Finds the plugin whose registered loader equals the class's own loader; a class loaded
		// by any loader not in the map yields null.
		Map<String, IPluginClassLoader> implMap = IPluginClassLoader.HOLDER
				.getImplMap();
		for (Map.Entry<String, IPluginClassLoader> entry : implMap.entrySet()) {
			if (entry.getValue().equals(clazz.getClassLoader())) {
				return entry.getKey();
			}
		}
		return null;
	}

	private static boolean isOverfrequency(String fragmentName) {
		long LOOP_ACCESS_THREDHOLD = 500;// ms

		// Only accepted launches update the timestamp, so the window is measured from the last
		// launch that went through. Example: accepted at 1000, then 1400 and 1500 are dropped
		// (gaps 400 and 500, both at most 500), then 1501 is accepted and becomes the new
		// baseline. Math.abs also treats a clock that moved back by up to 500 ms as too frequent.
		if (fgLaunchTimeMap.containsKey(fragmentName)) {
			Long latestLaunchTime = fgLaunchTimeMap.get(fragmentName);
			if (Math.abs(System.currentTimeMillis() - latestLaunchTime) <= LOOP_ACCESS_THREDHOLD) {
				Log.w(TAG, fragmentName + "点击太频繁!");
				return true;
			}
		}
		fgLaunchTimeMap.put(fragmentName, System.currentTimeMillis());
		return false;
	}

	public static void launchActivity(Context context, Intent intent,
			String fragmentName) {
		// [开发建议] 增强intent和fragmentName判空
		if (fragmentName == null) {
			throw new IllegalArgumentException("参数fragmentName不能为空");
		}
		// Repeat tapping
		if (isOverfrequency(fragmentName)) {
			// A dropped request returns before the intent and context fallbacks run, so nothing
			// further is logged or started.
			return;
		}

		if (intent == null) {
			Log.w(TAG, "传入intent为空，即将自动实例一个intent");
			intent = new Intent();
		}

		// FIXME context为空的地方按如下初始化
		if (context == null) {
			Log.w(TAG,
					"传入launchActivity的contex为空，将采用系统存的最近一个Activity Context");
			// Fallback order: first the most recent activity on ActivityStack, then the registry
			// entry "androidContext".
			context = ActivityStack.getActivityStack().peek();
			if (context == null) {
				Log.w(TAG, "当前的Activity Context为空，将采用系统根Context");
				// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
				// so the flag is added only on this path.
				context = FeatureRegistryHolder.getFeatureRegisry()
						.queryFeature("androidContext");
				// 如果context为空，Intent一定设置Intent.FLAG_ACTIVITY_NEW_TASK flag
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		// 构造参数
		intent = build(context, intent, fragmentName);
		// At this point the intent carries the fragment name, the target activity class and any
		// launch-mode flags set by build, plus the caller's own extras.
		context.startActivity(intent);
	}

	/**
	 * Unlike launchActivity, this rejects a null activity instead of substituting one, because the
	 * result must return to a real Activity; requestCode is passed on unchanged.
	 */
	public static void launchActivityForResult(Activity activity,
			Intent intent, String fragmentName, int requestCode) {
		if (fragmentName == null) {
			throw new IllegalArgumentException("参数fragmentName不能为空");
		}
		if (activity == null) {
			throw new IllegalArgumentException("参数activity不能为空");
		}
		// Repeat tapping
		if (isOverfrequency(fragmentName)) {
			return;
		}

		if (intent == null) {
			Log.w(TAG, "传入intent为空，即将自动实例一个intent");
			intent = new Intent();
		}

		intent = build(activity, intent, fragmentName);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 注册Fragment
	 */
	public static void registerFragment(ActivityType activityType,
			Class<?> clazz, IFragmentInstancePool.IFragmentFactory fgFactory) {
		// A class outside any registered plugin loader, or one with an empty id, fails here before
		// any service is touched.
		String pluginId = getPluginIdByClass(clazz);
		if (pluginId == null || "".equals(pluginId)) {
			throw new RuntimeException("registerFragment-找不到对应的pluginId");
		}
		// FIXME 注册和检索Factory
		IActivityAssigner activityFactory = FeatureRegistryHolder
				.getFeatureRegisry().queryFeature(IActivityAssigner.class);
		// The host activity is assigned by the given ActivityType; the other overload lets the
		// assigner decide.
		activityFactory.assignAcitivity(activityType, clazz);
		// 注意，此处注册的类一定是canonicalName,为后面创建Fragment对象使用
		((IFragmentInstancePool) FeatureRegistryHolder.getFeatureRegisry()
				.queryFeature(IFragmentInstancePool.class))
				.addFragmentFactory(clazz.getCanonicalName(), fgFactory);

		((IPluginDependentManager) FeatureRegistryHolder.getFeatureRegisry()
				.queryFeature(IPluginDependentManager.class))
				.addFeaturePluginMap(clazz.getCanonicalName(), pluginId);
	}

	/**
	 * 注册Fragment
	 */
	public static void registerFragment(Class<?> clazz,
			IFragmentInstancePool.IFragmentFactory fgFactory) {
		String pluginId = getPluginIdByClass(clazz);
		if (pluginId == null || "".equals(pluginId)) {
			throw new RuntimeException("registerFragment-找不到对应的pluginId");
		}
		// FIXME 注册和检索Factory
		IActivityAssigner activityFactory = FeatureRegistryHolder
				.getFeatureRegisry().queryFeature(IActivityAssigner.class);
		// Same steps as the overload above, except that no ActivityType is passed to the assigner.
		activityFactory.assignAcitivity(clazz);
		// 注意，此处注册的类一定是canonicalName,为后面创建Fragment对象使用
		((IFragmentInstancePool) FeatureRegistryHolder.getFeatureRegisry()
				.queryFeature(IFragmentInstancePool.class))
				.addFragmentFactory(clazz.getCanonicalName(), fgFactory);

		((IPluginDependentManager) FeatureRegistryHolder.getFeatureRegisry()
				.queryFeature(IPluginDependentManager.class))
				.addFeaturePluginMap(clazz.getCanonicalName(), pluginId);
	}
}
