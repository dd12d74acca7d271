package com.mellario.android.download;

import java.io.IOException;

/**
 * 文件下载
 */
interface IDownload {
	static final int CONNECTION_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 15000;
	String DISK_PHONE = "0";// 手机;
	String DISK_SDCARD = "1";//SD卡[内置]
	String DISK_SDCARD2 = "2";//SD卡[外置]

	/**
	 * 下载开始
	 * @param downloadUrl 下载地址
	 * @param recommendFileSize  建议下载文件大小
	 * @param listener 下载通知监听
	 */
	void download(String downloadUrl, int recommendFileSize,IDownloadListener listener);

	
	/**
	 * 下载开始
	 * @param downloadUrl 下载地址
	 * @param recommendFileSize  建议下载文件大小
	 * @param listener 下载通知监听
	 * @param downloadSd 下载模式[参考IDownload.DISK_XXX常量]。
	 */
	void download(String downloadUrl, int recommendFileSize,IDownloadListener listener,String downloadSd);

	/**
	 * 下载开始
	 * @param downloadUrl 下载地址
	 * @param recommendFileSize  建议下载文件大小
	 * @param listener 下载通知监听
	 * @param downloadSd  下载模式[参考IDownload.DISK_XXX常量]。
	 * @param extension IDownload.download()的扩展参数
	 * @throws IOException   
	 */
	void download(String downloadUrl, int recommendFileSize,IDownloadListener listener,String downloadSd,DownloadContext extension) throws IOException;
	
	/**
	 * 下载开始
	 * @param url 下载地址
	 * @param listener 下载通知监听
	 */
	void download(String url, IDownloadListener listener);
	
	/**
	 * 下载开始
	 * @param url 下载地址
	 * @param listener 下载通知监听
	 * @param downloadSd  下载模式[参考IDownload.DISK_XXX常量]。
	 */
	void download(String url, IDownloadListener listener,String downloadSd);
}
