/*
 * Keeps process-wide application facts in static fields: context, UI thread id, package name,
 * version, channel id and client type. The first call to init fills them all and then logs a
 * summary, and every getter just returns what init stored. Within init, extra channel ids are
 * loaded from an asset before the channel id is chosen, because the choice checks the candidate
 * against that list. Package name and version come from the running app, or in the isPandora case
 * from a fixed package with fallback values.
 */
package com.mellario.moposns.api.bean;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.mellario.android.toolkit.AndrUtils;
import com.mellario.moposns.api.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 应用的信息类，对于Application的一些属性方法进行封装
 * 
 */
public final class AppInfo {

	/**
	 * Set once by init; it being non-null is what makes later init calls do nothing.
	 */
	protected static Context context;

	private static String packageName;
	/**
	 * -1 until init runs, then the id of the thread that made the first init call.
	 */
	private static long uiTid = -1;
	private static int versionCode;
	private static String versionName;

	/**
	 * These defaults are what the getters return before init, or when no channel asset can be
	 * read.
	 */
	private static String channelId = "1_mellario";
	private static short clientType = 35;

	private AppInfo() {
	}

	public static String getChannelId() {
		return channelId;
	}

	/**
	 * Returns the whole named asset as a UTF-8 string, or defaultVal when the asset cannot be
	 * opened or read, or reports zero available bytes. For example, if the asset is absent, open
	 * throws IOException and defaultVal comes back.
	 */
	private static String getChannelId(Context context, String defaultVal,
			String fileName) {
		String channelId = defaultVal;

		int len = 0;
		byte[] buffer;
		try {
			InputStream is = context.getAssets().open(fileName);
			// The buffer is sized from available(), and the content is taken in a single read
			// call.
			len = is.available();
			if (len != 0) {
				buffer = new byte[len];
				is.read(buffer);
				channelId = new String(buffer, "utf-8");
			}
			is.close();
		} catch (IOException e) {
			// do nothing
		}

		return channelId;
	}

	public static short getClientType() {
		return clientType;
	}

	public static Context getContext() {
		return context;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static long getUiTid() {
		return uiTid;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersionName() {
		return versionName;
	}

	/**
	 * Synchronized and guarded by the context null check, so only the first call initializes; a
	 * later call, even with another Application, changes nothing.
	 */
	public static synchronized void init(Application context) {
		if (AppInfo.context == null) {
			AppInfo.context = context;
			uiTid = Thread.currentThread().getId();

			// The list must be filled first, because initChannelId checks its candidate against
			// it.
			initChannelIdList(AppInfo.context);
			initChannelId(AppInfo.context);

			packageName = AppInfo.context.getPackageName();
            // A blank package name is replaced by the empty string.
            if (StringUtils.isBlank(packageName)){
                packageName = "";
            }
			// Here the package name is replaced by a fixed one, and the version is read from that
			// package when it is installed; if it is not installed or the lookup throws, fixed
			// fallback values are used.
			if(AppUtils.isPandora()){
				packageName = "com.mellario.moposns";
				if(AppUtils.CheckInstall(context, packageName)){
					try {
						PackageInfo pi = AppInfo.context.getPackageManager()
								.getPackageInfo(packageName, 0);
						versionName = pi.versionName;
						versionCode = pi.versionCode;
					} catch (Exception e) {
						versionName = "3.571";
						versionCode = 3571;
					}
				}else{
					versionName = "3.571";
					versionCode = 3571;
				}
			}else{
				// Otherwise the version code and name come from AndrUtils for the running app's
				// context.
				versionCode = AndrUtils.getVersion(AppInfo.context);
				versionName = AndrUtils.getVersionName(AppInfo.context);
			}
			
			Log.i("AppInfo", println());
		}
	}
	
	private static void initChannelId(Context context) {
		// The first candidate comes from the asset mellario_a, defaulting to 1_mellario.
		channelId = getChannelId(AppInfo.context, "1_mellario", "mellario_a");
		// When isPandora is true but isMainInPandora is false, a suffix is appended and the list
		// check is skipped. Otherwise a candidate absent from the list, such as the default
		// 1_mellario, which no built-in entry matches, is replaced by the contents of
		// moposns_channel, again defaulting to 1_mellario.
		if ((AppUtils.isPandora()) && !(AppUtils.isMainInPandora())) {
			channelId += "_!!pandora";
		} else if (!channelIdList.contains(channelId)) {
			channelId = getChannelId(AppInfo.context, "1_mellario",
					"moposns_channel");
		}
	}

	/**
	 * Built-in channel ids, matched by exact string equality through contains; initChannelIdList
	 * appends more at init. It is filled in an anonymous subclass's instance initializer, which is
	 * why it declares a serialVersionUID.
	 */
	private static final List<String> channelIdList = new ArrayList<String>() {
		private static final long serialVersionUID = 8026948143516719613L;

		{
			add("18_mopo_test");
			add("18_mopo_tsbb");
			add("18_mopo_vip");
			add("18_mopo_test_");
			add("18_mopo_vip_");
			add("18_mopo_market_");
			add("18_mopo_wbtg_wdj_");
			add("18_mopo_wbtg_baidu_");
			add("18_mopo_wbtg_yyb_");
			add("18_mopo_wbtg_nduo_");
			add("18_mopo_wbtg_yyh_");
			add("18_mopo_wbtg_youyi_");
			add("18_mopo_wbtg_mmy_");
			add("18_mopo_wbtg_360_");
			add("18_mopo_wbtg_sgzs_");
			add("18_mopo_wbtg_mogu_");
			add("18_mopo_wbtg_taobao");
			add("18_mopo_wbtg_google");
			add("18_mopo_wbtg_sgsc_");
			add("18_mopo_wbtg_163_");
			add("18_mopo_wbtg_liqu_");
			add("18_mopo_wbtg_sohu_");
			add("18_mopo_wbtg_91_");
			add("18_mopo_wbtg_azw_");
			add("18_mopo_wbtg_azsc_");
			add("18_mopo_wbtg_gfan_");
			add("18_mopo_wbtg_3gmh_");
			add("18_mpwy_wbtg_wdj_");
			add("18_mpwy_wbtg_baidu_");
			add("18_mpwy_wbtg_yyb_");
			add("18_mpwy_wbtg_sohu_");
			add("18_mpwy_wbtg_yyh_");
			add("18_mpwy_wbtg_youyi_");
			add("18_mpwy_wbtg_mmy_");
			add("18_mpwy_wbtg_sgzs_");
			add("18_mpwy_wbtg_mogu_");
			add("18_mpwy_wbtg_taobao_");
			add("18_mpwy_wbtg_google_");
			add("18_mpwy_wbtg_163_");
			add("18_mpwy_wbtg_liqu_");
			add("18_mpwy_wbtg_sgsc_");
			add("18_mpwy_wbtg_360_");
			add("18_mpwy_wbtg_nduo_");
			add("18_mpwy_wbtg_91_");
			add("18_mpwy_wbtg_azw_");
			add("18_mpwy_wbtg_azsc_");
			add("18_mpwy_wbtg_gfan_");
			add("18_mpwy_wbtg_xiaomi_");
		};
	};

	/**
	 * Appends each line of the asset channelid_list to the list, empty lines included. A missing
	 * or unreadable asset is logged, and then only the entries added before the error, on top of
	 * the built-in ones, remain.
	 */
	private static void initChannelIdList(Context context) {
		try {
			String fileName = "channelid_list";
			InputStream is = context.getAssets().open(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				Log.d("AppInfo", "channelId: " + line);
				channelIdList.add(line);
			}
			reader.close();
		} catch (IOException e) {
			Log.e("AppInfo", "init channelId list error", e);
		}
	}

	/**
	 * Builds the multi-line summary that init logs as its last step.
	 */
	private static String println() {
		StringBuffer info = new StringBuffer("");
		info.append("\nclientType=").append(clientType);
		info.append("\nskymobia channelId=").append(channelId);
		info.append("\npackageName=").append(packageName);
		info.append("\nversionCode=").append(versionCode);
		info.append("\nversionName=").append(versionName);
		return info.toString();
	}

	/**
	 * Not tied to init: it can be called at any time and affects later getClientType results.
	 */
	public static void setClientType(short clientType) {
		AppInfo.clientType = clientType;
	}

}
