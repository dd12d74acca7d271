/*
 * Deletes a file by path, and counts a file that already does not exist as deleted.
 */
package com.mellario.appstore.acache.utils;

import java.io.File;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * 删除文件，文件不存在也算删除成功
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}
}
