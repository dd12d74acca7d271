/*
 * Holds one download task: its URL, where the file goes, its size and progress, and why it failed.
 * The URL constructor derives the id from the hex MD5 of the URL and the extension from the URL's
 * last path segment. setCustomName can later replace that extension with the custom name's own.
 * Fields are public and have no synchronisation.
 */
package com.mellario.android.download;

import java.security.MessageDigest;

/**
 * 下载任务实体: 下载地址、保存位置及下载进度, 随Handler消息(msg.obj)回调给业务
 */
public class DownloadEntity<T> {
	/** 默认的文件后缀 */
	private static final String DEFAULT_EXT_NAME = ".apk";

	/** 下载任务id, 由url算出, 同时用作锁文件名 */
	public String id;
	public String url;
	/** 文件后缀, 如".apk" */
	public String extName;
	/** 定制的文件名, 如"1.apk" */
	public String customName;
	/** 定制的下载目录 */
	public String customLocation;
	/** 下载文件的路径 */
	public String file;
	/** 下载开始时的磁盘位置 */
	public String position;
	/** 文件大小(未知时为0) */
	public int filesize;
	/** 协议给出的文件大小 */
	public int protolFileSize;
	public int totalBytes;
	public int downloadedBytes;
	/** 本次下载的字节数 */
	public int currDownloadBytes;
	/** 本次下载耗时(毫秒) */
	public long theTotalTime;
	/** 只用一个线程下载 */
	public boolean isSingleThreadDownload;
	/** 不为空时由它提供下载数据 */
	public IMasterDownload master;
	/** 下载失败的原因 */
	public DownloadException err;

	public DownloadEntity() {
	}

	public DownloadEntity(String url) {
		this.url = url;
		// The id depends only on the URL, so the same URL always gives the same id. The no-arg
		// constructor leaves id, url and extName null.
		this.id = toId(url);
		// 后缀取自url路径的最后一段,如"http://host/a/b.mrp?x=1"为".mrp"
		String name = url.split("[?#]", 2)[0];
		name = name.substring(name.lastIndexOf('/') + 1);
		// The test is "> 0", so a name with no dot or a leading dot falls back to ".apk"; for
		// example "file" and ".hidden" both give ".apk".
		this.extName = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : DEFAULT_EXT_NAME;
	}

	/**
	 * url的MD5(十六进制), 可作文件名
	 */
	private static String toId(String url) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
				// OR-ing 0x100 makes every byte three hex digits, and substring(1) drops the
				// leading 1 while keeping the zero pad: 0x0a gives "10a", then "0a". The id is
				// always 32 characters.
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked failures, such as no MD5 provider or an unknown charset, are rethrown
			// unchecked, so the constructor throws rather than leaving id null.
			throw new RuntimeException(e);
		}
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public DownloadException getException() {
		return err;
	}

	public void setCustomLocation(String customLocation) {
		this.customLocation = customLocation;
	}

	/**
	 * 定制文件名, 其后缀(有的话)即为下载文件的后缀
	 */
	public void setCustomName(String customName) {
		this.customName = customName;
		// Unlike the constructor, this test is ">= 0", so ".cfg" gives ".cfg", while "x" keeps the
		// previous extension. A null name clears customName but leaves extName as it was.
		if (customName != null && customName.lastIndexOf('.') >= 0) {
			this.extName = customName.substring(customName.lastIndexOf('.'));
		}
	}

	@Override
	public String toString() {
		return "id=" + id + ",url=" + url + ",file=" + file + ",filesize=" + filesize + ",downloaded="
				+ downloadedBytes + ",err=" + err;
	}
}
