package com.mellario.android.download;

import java.util.List;

public interface IDownloadProvider {
	
	/**
	 * 下载开始标志
	 */
	byte DHANDLER_START = 0;
	
	/**
	 * 下载进度标志
	 */
	byte DHANDLER_PROCESS = DHANDLER_START + 1;
	
	/**
	 * 下载成功标志
	 */
	byte DHANDLER_SUCCESS = DHANDLER_PROCESS + 1;
	
	/**
	 * 下载失败标志
	 */
	byte DHANDLER_FAIL = DHANDLER_SUCCESS + 1;
	
	/**
	 * 启动下载
	 * @return
	 */
	boolean startTask(DownloadEntity<?> downloadEntity);
	
	/**
	 * 移除排队中的任务
	 * @param downloadEntity
	 */
	void removePendingTask(DownloadEntity<?> downloadEntity);
	
	/**
	 * 当前下载的url是否存在
	 * @return
	 */
	boolean existTask(DownloadEntity<?> downloadEntity);
	
	/**
	 * 当前下载的url是否存活[既在运行或排队]
	 * @return 
	 */
	boolean isAlive(DownloadEntity<?> downloadEntity);
	
	/**
	 * 是否该url已经排序等待中
	 * @param downloadEntity
	 * @return
	 */
	boolean isPendingTask(DownloadEntity<?> downloadEntity);
	
	/**
	 * 获取下载任务列表
	 * @return
	 */
	List<DownloadEntity<?>> getDownloadTasks();
	
	/**
	 * 调整下载任务
	 * @param downloadingTaskNum 当前需要调整预期下载任务数量目标
	 * @return 有新增下载任务时填充，无新增任务时为空
	 */
	List<DownloadEntity<?>> adjustmentTasks(int downloadingTaskNum);
	
	/**
	 * 获取下载最大任务数量
	 * @return
	 */
	int getDownloadAtMax();
	
	/**
	 * 当前运行的任务数
	 * @return
	 */
	int getRunTasks();
	
	/**
	 * 取消指定的下载
	 * @return
	 */
	boolean cancelTask(DownloadEntity<?> downloadEntity);
	
	/**
	 * 
	 * @param downloadEntity
	 * @param deleteDownloadLog true删除下载记录文件，false则不删除
	 * @return
	 */
	boolean cancelTask(DownloadEntity<?> downloadEntity,boolean deleteDownloadLog);
	
	
	/**
	 * 根据URL取消下载
	 * @param url
	 * @return
	 */
	boolean cancelTask(String url);
	
	/**
	 * 删除下载记录
	 * @param downloadEntity
	 */
	public void deleteDownloadLog(DownloadEntity<?> downloadEntity);
	
	/**
	 * 删除下载记录
	 * @param url
	 */
	public void deleteDownloadLog(String url);
	
	
	/**
	 * 是否队列为空
	 * @return
	 */
	boolean isTaskEmpty();
	
	/**
	 * 销毁对象
	 */
	void destroy();
	
	/**
	 * 获取下载实现支持
	 * @return
	 */
	public IDownload getDownloadSupport();
}
