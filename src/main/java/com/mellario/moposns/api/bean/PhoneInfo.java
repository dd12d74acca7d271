/*
 * Process-wide snapshot of device facts held in static fields. init fills the screen, telephony,
 * wifi, memory and storage values once, and network-change code later writes the connection state
 * and network types through the setters. Any value that can't be read keeps its default: an empty
 * string, 0, or -1 for netType2.
 */
package com.mellario.moposns.api.bean;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

/**
 * 手机信息，启动时由 init 读取一次；连接状态和网络类型由网络监听更新
 */
public final class PhoneInfo {
	public static String imei = "";
	public static String imsi = "";
	public static String brand = Build.BRAND;
	public static String model = Build.MODEL;
	public static String mac = "";
	public static int width;
	public static int height;
	public static int density;
	public static int cell_id;
	public static int lac;
	/** 运营商：0 未知，1 移动，2 联通，3 电信 */
	public static int businessType;
	public static int sdk_version_code = Build.VERSION.SDK_INT;
	public static String mcc = "";
	public static String mnc = "";
	/** 内存总量，单位MB */
	public static int ramSize;
	/** 手机存储总量，单位MB */
	public static int romSize;
	public static char netType;
	public static int netType2 = -1;

	/** 0 无连接，1 GPRS，2 wifi（同 IHttpUtil） */
	private static volatile int connectState;

	private PhoneInfo() {
	}

	/**
	 * Needs a Context with resources and system services; a missing telephony or wifi service only
	 * leaves that block's fields at their defaults.
	 */
	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.densityDpi;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				imei = valueOf(tm.getDeviceId());
				imsi = valueOf(tm.getSubscriberId());
				// This cast throws for a non-GSM location, and the reads above throw without
				// permission; the catch below covers both, leaving any of imei, imsi, cell_id and
				// lac not yet assigned at its old value.
				GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
				if (location != null) {
					cell_id = location.getCid();
					lac = location.getLac();
				}
			} catch (Exception e) {
				// 没有读取手机状态的权限
			}
			String operator = valueOf(tm.getNetworkOperator());
			// The operator string is mcc followed by mnc, so "12345" gives mcc "123" and mnc "45";
			// three characters or fewer leave both empty.
			if (operator.length() > 3) {
				mcc = operator.substring(0, 3);
				mnc = operator.substring(3);
			}
		}
		// Runs even without telephony: imsi is then "", no prefix matches, and businessType keeps
		// 0.
		if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
			businessType = 1;
		} else if (imsi.startsWith("46001")) {
			businessType = 2;
		} else if (imsi.startsWith("46003")) {
			businessType = 3;
		}

		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
		if (wifiInfo != null) {
			mac = valueOf(wifiInfo.getMacAddress());
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// Shifting by 20 turns bytes into MB, e.g. 3,221,225,472 bytes gives 3072.
		ramSize = (int) (memoryInfo.totalMem >> 20);
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Same byte-to-MB shift, applied to the total size of the data partition.
		romSize = (int) (stat.getTotalBytes() >> 20);
	}

	private static String valueOf(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The field is volatile, so a state written on the receiver's thread is seen here without
	 * locking; values are 0, 1 or 2 as documented on the field.
	 */
	public static int getConnectState() {
		return connectState;
	}

	public static void setConnectState(int state) {
		connectState = state;
	}

	public static void setNetType(char type) {
		netType = type;
	}

	public static void setNetType2(int type) {
		netType2 = type;
	}
}
