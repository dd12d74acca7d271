/*
 * Loads a plugin APK's resources. It finds the APK under the repo path by plugin id, version and
 * md5, and builds a fresh AssetManager pointed at it. It then reads the package name from the
 * APK's manifest and wraps the assets in a Resources that uses the host app's display metrics and
 * configuration. Instances are cached in HOLDER's map keyed by plugin id, so createOrGetResource
 * returns the cached one after the first build. Lookups by feature class or name first resolve the
 * owning plugin and then go through the same cache. inflate installs this instance on a
 * ShardActivity before inflating a layout.
 */
package com.mellario.plugin.impl;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginResource;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

/**
 * 插件资源实现类
 * 
 * 
 */
public class PluginResource implements IPluginResource {

	private static final String TAG = "PluginResource";

	String packageName;

	Resources res;

	AssetManager asset;

	protected PluginResource(String packageName, Resources res,
			AssetManager asset) {
		super();
		Log.i(TAG, String.format(
				"初始化PluginResource. packageName=%s Resource=%s AssetManager=%s",
				packageName, res, asset));

		this.packageName = packageName;
		this.res = res;
		this.asset = asset;
	}

	/**
	 * 创建插件的PluginResource，或从缓存中获取
	 * 
	 * @param description
	 * @return
	 */
	public static IPluginResource createOrGetResource(
			PluginDescription description) {
		// A cache hit skips every file check below, even if the APK has since been removed.
		IPluginResource pr = HOLDER.getImpl(description.getPluginId());
		if (pr == null) {
			Log.i(TAG, "创建插件对应的Resource" + description.toString());
			String repoDir = PluginUtil.getPluginRepoPath();
			File repo = new File(repoDir);
			if (!repo.isDirectory()) {
				throw new RuntimeException(String.format(
						"插件 %s对应的Repo路径 %s不存在", description.getPluginId(),
						repoDir));
			}
			// The path is repo/<pluginId>/<version>/<md5>.apk. For example, plugin "demo" at
			// version "1.0" with an empty md5 resolves to repo/demo/1.0/1.apk.
			File pluginDir = new File(repo, description.getPluginId()
					+ File.separator + description.getVersion());
			File apkFile = new File(
					pluginDir,
					TextUtils.isEmpty(description.getMd5()) ? "1.apk" : description
							.getMd5() + ".apk");
			if (!apkFile.isFile()) {
				throw new RuntimeException(String.format("插件 %s对应的APK路径 %s不存在",
						description.getPluginId(), apkFile.getAbsolutePath()));
			}
			try {
				// The no-argument AssetManager constructor and addAssetPath are not part of the
				// public SDK, so both are reached by reflection.
				AssetManager assetMgr = AssetManager.class.newInstance();
				Method addAssetPath = assetMgr.getClass().getMethod(
						"addAssetPath", String.class);
				addAssetPath.invoke(assetMgr, apkFile.getAbsolutePath());

				// get package name from AndroidManifest.xml
				XmlResourceParser parser = assetMgr
						.openXmlResourceParser("AndroidManifest.xml");

				int eventType = parser.getEventType();
				String packageName = null;
				// The loop stops at the first "manifest" start tag by forcing eventType to
				// END_DOCUMENT. The guard below then skips reading any further token.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("manifest".equals(parser.getName())) {
							packageName = parser.getAttributeValue(null,
									"package");
							eventType = XmlPullParser.END_DOCUMENT;
						}
						break;
					}
					if (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.nextToken();
					}
				}

				parser.close();
				if (packageName == null) {
					throw new RuntimeException(
							"package 不在 AndroidManifest.xml 里 [" + apkFile + "]");
				}

				Context context = FeatureRegistryHolder
						.getFeatureRegisry().queryFeature(
								"androidContext");
				// The application context's Resources supply display metrics and configuration, so
				// the plugin's resources resolve qualifiers the same way the host does.
				Resources resource = context.getApplicationContext().getResources();

				DisplayMetrics disp = resource.getDisplayMetrics();
				Resources pluginResources = new Resources(assetMgr, disp,
						resource.getConfiguration());

				pr = new PluginResource(packageName, pluginResources, assetMgr);

				// The instance is cached only after every step has succeeded, so a failed build is
				// not cached and the next call retries it.
				HOLDER.getImplMap()
						.put(description.getPluginId(), pr);
			} catch (Exception e) {
				// Runtime exceptions, including the path and manifest errors above, pass through
				// unchanged, while checked reflection or I/O exceptions are wrapped.
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else {
					throw new RuntimeException(e);
				}
			}
		}
		return pr;
	}

	@Override
	public AssetManager getAssets() {
		return this.asset;
	}

	/**
	 * The resource is read in 4 KB chunks until read returns -1. The output buffer starts at
	 * available() bytes, or at 4 KB when available() is zero or less. A failure while reading
	 * returns an empty array, but an exception from openRawResource itself happens before the try
	 * and propagates.
	 */
	public byte[] getRawResource(int id) {
		InputStream is = openRawResource(id);
		byte[] buffer;
		try {
			int availableS = is.available();
			ByteArrayOutputStream bao = new ByteArrayOutputStream(
					availableS <= 0 ? 4 * 1024 : availableS);
			byte buffer_temp[] = new byte[1024 * 4];
			while (true) {
				int len = is.read(buffer_temp);
				if (len == -1) {
					break;
				}
				bao.write(buffer_temp, 0, len);
			}
			return bao.toByteArray();
		} catch (Exception e) {
			buffer = new byte[] {};
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}

		return buffer;
	}

	@Override
	public IPluginResource getResource(Class<?> featureClass) {
		// Only classes loaded by a plugin class loader are accepted; any other class throws.
		ClassLoader cl = featureClass.getClassLoader();
		if (cl instanceof IPluginClassLoader) {
			return getResource(featureClass.getCanonicalName());
		} else {
			throw new RuntimeException(featureClass + "不在插件内");
		}
	}

	@Override
	public IPluginResource getResource(String featureName) {
		// The owning plugin is resolved from the feature name, and its resource comes from the
		// shared cache or is built on first use.
		PluginDescription plDesc = PluginUtil
				.getPluginByFeatureName(featureName);
		return createOrGetResource(plDesc);
	}

	@Override
	public Resources getResources() {
		return this.res;
	}

	@Override
	public View inflate(Context context, int layoutRes, ViewGroup root,
			boolean attachToRoot) {
		// Only a ShardActivity context is accepted; any other context throws before anything is
		// inflated.
		if (context instanceof ShardActivity) {
			((ShardActivity) context).setOverrideResources(this); // set default
																	// layout
																	// from
																	// plugin
			LayoutInflater li = LayoutInflater.from(context);
			return li.inflate(layoutRes, root, attachToRoot);
		} else {
			throw new RuntimeException("不是ShardActivity实例");
		}
	}

	/**
	 * Reads from the plugin's own Resources, so the id must come from the plugin APK, not from the
	 * host.
	 */
	public InputStream openRawResource(int id) {
		return res.openRawResource(id);
	}

}
