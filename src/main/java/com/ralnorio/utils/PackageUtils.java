/*
 * Reads package information, including its activities, from an APK file on disk without installing
 * it.
 */
package com.ralnorio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds a single static helper.
 */
public final class PackageUtils {
	// 从APK包里取得安装信息
	public static PackageInfo getArchivePackageInfo(Context context, String apkPath){
		return context.getPackageManager().getPackageArchiveInfo(apkPath, 
				PackageManager.GET_ACTIVITIES);
	}
}
