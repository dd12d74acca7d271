/*
 * Holds the process-wide AppType, which starts as 冒泡社区, and exposes its full name, short name and
 * emulator type. The name getters reset a null type through setAppType, so AppInfo's client type
 * is also re-synced before the value is read. Alongside this it checks whether a package is
 * installed and reads assets/config.properties. Both asset checks depend on AppInfo.getContext()
 * being set, and they return false when it is not.
 */
package com.mellario.moposns.api.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.mellario.moposns.api.bean.AppInfo;

import java.io.InputStream;
import java.util.Properties;

public class AppUtils {
	private static final String TAG = AppUtils.class.getCanonicalName();
	private static AppType appType = AppType.冒泡社区;
	
	/**
	 * getPackageInfo throws when the package is absent, and the empty catch turns that, and any
	 * other failure, into false.
	 */
	public static boolean CheckInstall(Context context, String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if(packageInfo == null){
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 获取app全称
	 */
	public static String getAppName(){
		// Resetting through setAppType rather than assigning the field also pushes client type 35
		// into AppInfo.
		if(appType == null){
			setAppType(AppType.冒泡社区);
		}
		return appType.getFullName();
	}
	
	/**
	 * 获取app简称
	 */
	public static String getAppShortName(){
		if(appType == null){
			setAppType(AppType.冒泡社区);
		}
		return appType.getShortName();
	}
	
	/**
	 * 获取app类型
	 */
	public static AppType getAppType() {
		// Unlike the other getters, this returns the raw field, so it can be null after
		// setAppType(null).
		return appType;
	}
	
	/**
	 * 获取虚拟机模拟厂商
	 */
	public static String getEmualtorHSType(){
		if(appType == null){
			setAppType(AppType.冒泡社区);
		}
		return appType.getEmulatorHSType();
	}
	
	/**
	 * assets/config.properties 中的 mainapk 是否为 moposns
	 */
	public static boolean isMainInPandora(){
		boolean result = false;
		Properties props = new Properties();
		Context context = AppInfo.getContext();
		if (context != null){
			try {
				InputStream in = context.getAssets().open("config.properties");
				props.load(in);
				in.close();
				String mainInPandora = props.getProperty("mainapk");
				// Only the exact value "moposns" counts; a missing key or any other value gives
				// false.
				if (mainInPandora != null && "moposns".equals(mainInPandora))
					result = true;
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * assets 中是否存在 config.properties
	 */
	public static boolean isPandora(){
		boolean result = false;
		Context context = AppInfo.getContext();
		if (context != null){
			try {
				InputStream in = context.getAssets().open("config.properties");
				// open throws when the asset is missing, so the empty catch leaves result false.
				result = in != null;
				in.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Each constant bundles a full name, a short name, a numeric client type and an emulator
	 * string; 潘多拉 reuses 冒泡社区's names but keeps its own client type 47.
	 */
	public static enum AppType {
		冒泡社区 ("冒泡社区", "社区", 35, "mopo"),
		冒泡网游 ("冒泡网游", "网游", 34, "mpwy"),
		冒泡论坛 ("冒泡论坛", "论坛", 46, "forum"),
		// 客户端类型=潘多拉
		潘多拉 ("冒泡社区", "社区", 47, "pandora"),
		// 客户端类型=笑傲江湖
		笑傲江湖 ("笑傲江湖", "社区", 48, "xaju"),
		// 客户端类型=英雄联盟
		英雄联盟 ("英雄联盟", "社区", 49, "yxlm");
		
		private final String fullName;
		private final String shortName;
		private final short clientType;
		private final String emulatorHSType;
		
		private AppType (String fullName, String shortName, int clientType, String emulatorHSType){
			this.fullName = fullName;
			this.shortName = shortName;
			// Stored as short; the constants use 34 to 49, which fit.
			this.clientType = (short) clientType;
			this.emulatorHSType = emulatorHSType;
		}

		public short getClientType() {
			return clientType;
		}
		
		public String getEmulatorHSType(){
			return emulatorHSType;
		}

		public String getFullName() {
			return fullName;
		}

		public String getShortName() {
			return shortName;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("类型:").append(name())
				.append(", fullName:").append(fullName)
				.append(", shortName:").append(shortName)
				.append(", clientType:").append((int)clientType)
				.append(", emulatorHSType:").append(emulatorHSType);
			return builder.toString();
		}
	}
	
	
	/**
	 * A null argument is stored as null, but AppInfo still receives 冒泡社区's client type 35, and the
	 * next name getter call replaces the null with 冒泡社区.
	 */
	public static synchronized void setAppType(AppType appType) {
		AppUtils.appType = appType;
		if(AppUtils.appType != null){
			AppInfo.setClientType(AppUtils.appType.getClientType());
		}else{
			AppInfo.setClientType(AppType.冒泡社区.getClientType());
		}
		Log.i(TAG,"setAppType:"+AppUtils.appType);
	}
}
