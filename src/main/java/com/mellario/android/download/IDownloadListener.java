package com.mellario.android.download;

public interface IDownloadListener{
	/**
	 * 下载开始，回调此函数
	 * 
	 * @param downloadPath 下载路径
	 */
	void onStart(String downloadPath);

	/**
	 * 下载成功，回调此函数
	 * 
	 * @param filesize 下载的文件总大小
	 * @param location 下载成功后生成的文件
	 */
	void onSuccess(int filesize, String location);

	/**
	 * 下载失败，0代表未知异常，2代表本地路径出错，4代表网络连接发生异常
	 * 
	 * @param errorCode 错误码
	 * @param th 错误异常
	 */
	void onFail(int errorCode, Throwable th);

	/**
	 * 下载进度回调函数，此函数在onSuccess或onFail前调用
	 * 
	 * @param filesize 下载的总文件大小
	 * @param totalRecevieSize 已经下载的文件大小
	 * @param currentRecevieSize 本次下载的文件大小
	 * @param time 经历了多少时间(毫秒)
	 * @param location 下载路径
	 */
	void onProcess(int filesize,int totalRecevieSize,int currentRecevieSize, long time, String location);
}
