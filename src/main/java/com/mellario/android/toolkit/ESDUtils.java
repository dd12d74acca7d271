/*
 * Returns the external storage root from Environment; it does not check whether the storage is
 * mounted.
 */
package com.mellario.android.toolkit;

import android.os.Environment;

import java.io.File;

public final class ESDUtils {

	private ESDUtils() {
	}

	// 外部SD卡的根目录
	public static File getExtSDcardDirectory() {
		return Environment.getExternalStorageDirectory();
	}
}
