package com.mellario.android.download;

/**
 * 下载配置
 */
public class DownloadConfig {
	/** 是否把每次下载的结果追加到SD卡上的下载日志文件(调试用) */
	public static boolean saveDownloadLog = false;
}
