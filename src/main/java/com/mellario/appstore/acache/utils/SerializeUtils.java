/*
 * Writes one object to a file with Java serialization and reads it back, logging and swallowing
 * every failure instead of throwing.
 */
package com.mellario.appstore.acache.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.springframework.util.StringUtils;

public class SerializeUtils {
	/**
	 * 反序列化对象
	 * 
	 * @param filePath
	 * @return
	 */
	public static Object deserialization(String filePath) {
		// Returns null when the file is missing or unreadable, or holds an unknown class, since
		// every exception is only logged.
		Object obj = null;
		ObjectInputStream inputStream = null;
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(filePath);
			inputStream = new ObjectInputStream(fileStream);
			// 从流中读取对象
			obj = inputStream.readObject();
		} catch (Exception e) {
			Log.e("SerializeUtils", "deserialization error:" + e.getMessage());
		} finally {
			try {
				// Closing the object stream also closes the file stream it wraps, so the file
				// stream is closed directly only when the object stream was never built.
				if (inputStream != null) {
					inputStream.close();
				} else if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
			}
		}
		return obj;
	}

	/**
	 * 序列化对象
	 * 
	 * @param filePath
	 * @param obj
	 */
	public static void serialization(String filePath, Object obj) {
		String rootDir = StringUtils.substringBeforeLast(filePath, File.separator);
		File file = new File(rootDir);
		// A missing parent directory is created; if it already exists, any old file at filePath is
		// deleted before the new write.
		if (!file.exists()) {
			file.mkdirs();
		} else {
			File cacheFile = new File(filePath);
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(new FileOutputStream(filePath));
			outputStream.writeObject(obj);
			outputStream.close();
		} catch (Exception e) {
			Log.e("SerializeUtils", "serialization error:" + e.getMessage());
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
