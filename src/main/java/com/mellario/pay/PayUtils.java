/*
 * Static helpers for the payment code. They parse integers leniently, read a version number from
 * an APK file name, and locate external storage and free space. They also find an asset by name
 * prefix through a process-wide cache, resolve resource ids from dotted names, and hash a file to
 * uppercase hex MD5. Most report failure by returning null or 0.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class PayUtils {
	/** Logger */
	private static Logger log = Logger.create("[SkyPayUtil]");

	public static boolean enabled = false;

	private static Map<String, String> assetCache = null;

	/**
	 * Null or non-numeric text gives 0, so a failure looks the same as a real zero.
	 */
	public static int parseIntSafe(String value) {
		int result = 0;
		if (value != null)
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		return result;
	}

	/**
	 * Scans the APK through ApkScanner, then replaces versionCode with a number taken from the
	 * file name from prefix onward.
	 */
	public static ApkFileInfo findApkFileInfo(Context context, String path, String prefix) {
		ApkFileInfo fileInfo = null;
		if (context != null) {
			ApkScanner scanner = new ApkScanner(context);
			try {
				fileInfo = scanner.scan(path, PackageManager.GET_ACTIVITIES);
				if (fileInfo != null) {
					// If prefix is absent, indexOf gives -1 and substring throws. The catch swallows
					// this, and fileInfo keeps the scanned version.
					String verNo = path.substring(path.indexOf(prefix));
					if (verNo != null) {
						// Example: a path ending in "game_v1.2.3.apk" with prefix "game" becomes
						// "v1.2.3.apk" after cutting up to the last underscore, "v1.2.3." after
						// removing "apk", "1.2.3." after removing v, and "123" after removing
						// dots.
						verNo = verNo.replaceAll(".*_", "");
						verNo = verNo.replaceAll("apk", "");
						verNo = verNo.replaceAll("v|V", "");
						verNo = verNo.replaceAll("\\.", "");
						fileInfo.versionCode = parseIntSafe(verNo);
					}
				}
			} catch (Exception e) {
			}
		}
		return fileInfo;
	}

	/**
	 * Returns the mounted external storage root with a trailing separator, or null when nothing is
	 * mounted.
	 */
	public static String getExternalStoragePath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String path = null;
		if (sdCardExist) {
			path = Environment.getExternalStorageDirectory() + File.separator;
		}
		return path;
	}

	/**
	 * The cache is keyed by prefix and never cleared. The first asset in listing order whose name
	 * starts with prefix wins. A miss is stored as null, which get cannot tell from absent, so
	 * misses list the assets again on each call.
	 */
	public static String findAssetName(Context context, String prefix) {
		if (assetCache == null) {
			assetCache = new HashMap<String, String>();
		}
		String assetName = null;
		assetName = assetCache.get(prefix);
		if (assetName == null) {
			String[] fileList = null;
			try {
				fileList = context.getAssets().list("");
			} catch (IOException e) {
			}
			// If listing fails or is empty, nothing is cached.
			if ((fileList == null || fileList.length == 0)) {
				return assetName;
			}
			for (String name : fileList) {
				if (name.startsWith(prefix)) {
					assetName = name;
					break;
				}
			}
			assetCache.put(prefix, assetName);
		}
		return assetName;

	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F' };

	/**
	 * Example: byte 0x3C yields "3C", and masking handles negative bytes, so 0xF0 yields "F0".
	 */
	public static String toHexString(byte[] data) {
		StringBuilder r = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			r.append(HEX_DIGITS[(data[i] & 0xf0) >>> 4]);
			r.append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return r.toString();
	}

	/**
	 * Expects a name such as "R.drawable.icon", where the second part is the type and the third
	 * the entry. Fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public static int getResourceId(Context context, String resName) {
		Resources resource = context.getResources();
		String packageName = context.getPackageName();
		String[] parts = resName.split("\\.");
		return resource.getIdentifier(parts[2], parts[1], packageName);
	}

	public static long getAvailableInternalBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both values are held as long before multiplying, so large volumes do not overflow int.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static long getAvailableExternalBytes() {
		String externalPath = PayUtils.getExternalStoragePath();
		// Returns 0 when no external storage is mounted.
		if (externalPath == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Feeds the file to the digest in 1 KB chunks and hex-encodes the result. Any I/O or algorithm
	 * error returns null.
	 */
	public static String md5File(String path) {
		byte[] hash;
		int hashed_bytes;
		byte[] fileBuffer = new byte[1024];
		try {
			InputStream is = new FileInputStream(path);

			MessageDigest md = MessageDigest.getInstance("MD5");

			while ((hashed_bytes = is.read(fileBuffer)) > 0) {
				md.update(fileBuffer, 0, hashed_bytes);
			}
			is.close();
			hash = md.digest();
			return toHexString(hash);
		} catch (Exception e) {
			return null;
		}
	}
}
