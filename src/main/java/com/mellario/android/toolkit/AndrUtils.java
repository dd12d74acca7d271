/*
 * Reads this application's own version code and version name from the package manager, returning 0
 * or "" when the package info cannot be found.
 */
package com.mellario.android.toolkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AndrUtils {

	private AndrUtils() {
	}

	/**
	 * Flags 0 requests only the basic package info; a missing package yields null, and both
	 * callers turn that into a default.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	// 取应用的版本号，取不到时为0
	public static int getVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	// 取应用的版本名，取不到时为空串
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// versionName can be null even when the info is found, so it is checked separately.
		return info == null || info.versionName == null ? "" : info.versionName;
	}
}
