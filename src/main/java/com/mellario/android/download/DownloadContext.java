package com.mellario.android.download;

/**
 * IDownload.download()的扩展参数
 */
public class DownloadContext {
	/** 正在下载的任务 */
	public DownloadEntity<?> entity;
}
