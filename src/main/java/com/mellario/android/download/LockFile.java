/*
 * Marks urls as locked with empty files in the app's files directory, each named by formatUrl plus
 * ".lock". lock and release check for the file first, and synchronizing these methods keeps one
 * instance's check-then-act steps from interleaving. clear deletes every file in that directory
 * ending in the suffix, whatever url it came from.
 */
package com.mellario.android.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.springframework.util.StringUtils;

class LockFile implements ILockFile {
	private static final String LOCK_FLAG = ".lock";
	private File lockFileDir = null;

	public LockFile(Context context) {
		lockFileDir = context.getFilesDir();
	}

	private String getLockFileName(String url) {
		return new StringBuilder(DownloadUtils.formatUrl(String.valueOf(url))).append(LOCK_FLAG).toString();
	}

	@Override
	public void clear() {
		File[] files = lockFileDir.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file != null && file.getAbsolutePath().endsWith(LOCK_FLAG)) {
					try {
						file.delete();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public synchronized boolean isExist(String url) {
		// A blank url is never treated as locked.
		if (!StringUtils.isBlank(url)) {
			File file = new File(lockFileDir, getLockFileName(url));
			if (file != null && file.exists()) {
				return true;
			}
		}
		return false;
	}

	public synchronized void lock(String url) {
		if (!isExist(url)) {
			File file = new File(lockFileDir, getLockFileName(url));
			try {
				// A failure to create the file is only printed, so the caller cannot tell whether
				// the lock was taken.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void release(String url) {
		if (isExist(url)) {
			File file = new File(lockFileDir, getLockFileName(url));
			file.delete();
		}
	}
}
