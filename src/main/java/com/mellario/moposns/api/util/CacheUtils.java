/*
 * Resolves cache folders, preferring a "moposns" folder on mounted external storage, optionally
 * with a subfolder per package name. When that cannot be had, it falls back to the app's internal
 * cache dir. checkOrCreateFolder is the shared step that makes each path a usable directory or
 * yields null.
 */
package com.mellario.moposns.api.util;

import android.os.Environment;
import android.text.TextUtils;

import com.mellario.moposns.api.bean.AppInfo;

import java.io.File;

public final class CacheUtils {

	public static final String PATH_CACHE_ROOT = "moposns";

	/**
	 * A plain file at the path is deleted first. For example, if "moposns" is a file, it is
	 * deleted and mkdirs then creates the folder. Null is returned if the delete fails or the
	 * directory can neither be made nor already exists.
	 */
	public static final File checkOrCreateFolder(File file) {
		if (file.exists() && !file.isDirectory())
			if (!file.delete())
				file = null;

		if (file != null && !file.exists())
			if (!file.mkdirs() && !file.isDirectory())
				file = null;
		return file;
	}

	public static final File checkOrCreateFolder(String folder) {
		return checkOrCreateFolder(new File(folder));
	}

	/**
	 * Falls back when storage is unmounted or the folder cannot be made; this needs
	 * AppInfo.getContext() to be non-null.
	 */
	public static final File getCacheRoot() {
		File file = getExternalStorageRoot();
		if (file == null)
			file = AppInfo.getContext().getCacheDir();
		return file;
	}

	/**
	 * 获取存储卡路径.手机不支持存储卡时返回null
	 */
	public static final File getExternalStorageRoot() {
		File file;
		if (!Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			file = null;
		} else {
			File extStorage = Environment.getExternalStorageDirectory();
			file = checkOrCreateFolder(new File(extStorage, PATH_CACHE_ROOT));
		}
		return file;
	}

	public static final File getPkgCacheRoot() {
		File file = getPkgExternalStoragePath();
		if (file == null)
			file = AppInfo.getContext().getCacheDir();
		return file;
	}

	/**
	 * 存储卡上包根目录
	 */
	public static final File getPkgExternalStoragePath() {
		// An empty package name leaves this null, so getPkgCacheRoot uses the internal cache dir
		// instead.
		File file = null;
		String pkgName = AppInfo.getPackageName();
		if (!TextUtils.isEmpty(pkgName)) {
			file = getExternalStorageRoot();
			if (file != null)
				file = checkOrCreateFolder(new File(file, pkgName));
		}
		return file;
	}
}
