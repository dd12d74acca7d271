/*
 * Manages the JSON plugin-description files kept in the app's files directory under "repo". It
 * reads plugin.description into a PluginSetDescription, parses downloaded descriptions and stages
 * them as tempPlugin.description, and then promotes the staged file over the local one. The
 * intended order is saveRemotePluginDesctiprion to stage the file, then updateLocalPluginInfo to
 * replace the local one. getLocalPluginsInfo gets the Context from the injected registry, while
 * the other two methods use the global FeatureRegistryHolder.
 */
package com.mellario.plugin.impl;

import android.content.Context;
import android.util.Log;

import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IPluginLocalInfoHandler;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginSetBuilder;
import com.mellario.plugin.log.PluginLog;
import com.mellario.plugin.log.PluginLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 插件本地信息处理类
 * 
 * 
 */
public class PluginLocalInfoHandlerImpl implements IPluginLocalInfoHandler {
	private static final String TAG = PluginLocalInfoHandlerImpl.class.getName();
	private final IFeatureRegistry featureRegistry;

	public PluginLocalInfoHandlerImpl(IFeatureRegistry featureRegistry) {
		this.featureRegistry = featureRegistry;
	}

	/**
	 * 将新的插件描述文件写到本地临时文件中
	 * 
	 * @param descriptions
	 */
	private void writeToLocalFile(byte[] descriptions) {
		// 获得Context
		Context context = FeatureRegistryHolder
				.getFeatureRegisry().queryFeature(
						"androidContext");
		File repo = new File(context.getFilesDir(),
				"repo");
		// Any earlier staged file is removed first. mkdir simply returns false when repo already
		// exists.
		new File(repo, "tempPlugin.description").delete();
		repo.mkdir();
		File pluginFile = new File(repo,
				"tempPlugin.description");

		FileOutputStream os;
		try {
			os = new FileOutputStream(pluginFile);
			try {
				os.write(descriptions);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			// The partial file is removed so that a later update finds no staged file to promote.
			pluginFile.delete();
			throw new RuntimeException("暂存插件描述文件失败. " + e);
		}

	}

	@Override
	public PluginSetDescription getLocalPluginsInfo() {
		Log.i(TAG, "准备获取插件本地描述文件");

		// 获得Context
		Context context = featureRegistry.queryFeature("androidContext");

		// 获得plugin.description文件
		File fileDir = context.getFilesDir();
		File repo = new File(fileDir, "repo");
		File pluginInfoFile = new File(repo,
				"plugin.description");

		// A missing or empty file yields null, and only a read or parse failure throws.
		if (pluginInfoFile.exists()) {
			// 如果本地文件已存在，
			if (pluginInfoFile.length() > 0) {
				// 且非空则读取
				try {
					FileInputStream is = new FileInputStream(pluginInfoFile);

					// 读取缓存
					byte[] buffer;
					int index;
					try {
						// The buffer is sized from available(), and the string is built from the
						// byte count that read actually returned.
						buffer = new byte[is.available()];
						index = is.read(buffer);
					} finally {
						is.close();
					}
					// 拿到的描述文件进行转化
					String dsc = new String(buffer, 0, index,
							"UTF-8");
					JSONObject jo = new JSONObject(dsc);
					return PluginSetBuilder
							.buildPluginSetDescription(jo);
				} catch (Exception e) {
					throw new RuntimeException("本地" + pluginInfoFile
							+ "读取插件描述文件失败. " + e);
				}
			} else {
				// 为空则不用管了
			}
		} else {
			// 如果本地文件不存在，
			Log.w(TAG,
					"本地插件描述文件 " + pluginInfoFile.toString() + "不存在。");
		}

		return null;
	}

	@Override
	public PluginSetDescription saveRemotePluginDesctiprion(byte[] descriptions) {
		try {
			String dsc = new String(descriptions, "utf-8");
			JSONObject jo = new JSONObject(dsc);
			PluginSetDescription pluginSet = PluginSetBuilder
					.buildPluginSetDescription(jo);
			// 暂存描述文件
			if (pluginSet != null) {
				writeToLocalFile(descriptions);		
				PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.GETDESCFILESUCCEED).setAppPluginUpdateVersion(pluginSet.getVersion()));
				PluginLogUtil.notifyLogReady();
			}
			return pluginSet;
		} catch (Exception e) {
			Log.e(TAG, "获取远程插件描述文件异常. Message为 " + e);
			PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.PLUGINCONTAINERERROR).setErrorMessage(e.getMessage()).setDefinedExceptionMessage(PluginLog.GETDESCFILEFAILED));
			PluginLogUtil.notifyLogReady();
			return null;
		}
	}

	@Override
	public void updateLocalPluginInfo() {
		Log.i(TAG, "开始更新本地插件描述文件");
		Context context = FeatureRegistryHolder
				.getFeatureRegisry().queryFeature(
						"androidContext");
		File repo = new File(context.getFilesDir(),
				"repo");
		File localPlugin = new File(repo, "plugin.description");
		File newPlugin = new File(repo,
				"tempPlugin.description");
		// Creating the empty file is only logged on failure and does not stop the rename below.
		if (!localPlugin.exists()) {
			Log.w(TAG, "本地描述文件不存在，将创建一个同名空文件");
			try {
				localPlugin.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "创建空本地描述文件失败, 异常信息为 " + e);
			}
		}
		// renameTo returns false, for example when no staged tempPlugin.description exists, and
		// that case is recorded as an update failure.
		if (newPlugin.renameTo(localPlugin)) {
			PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.UPDDESFILESUCCEED));	
			Log.i(TAG, "更新本地描述文件成功");
		} else {
			PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.PLUGINCONTAINERERROR).setDefinedExceptionMessage(PluginLog.UPDDESFILFAILED));	
			Log.e(TAG, "更新本地描述文件失败");
		}
	}
}
