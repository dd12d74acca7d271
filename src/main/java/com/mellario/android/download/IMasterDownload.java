package com.mellario.android.download;

/**
 * 本地的数据来提供下载需要的字节
 * DownloadEntity.master不为空时，由它提供下载数据
 */
public interface IMasterDownload {
	/**
	 * 获取需要下载的字节
	 * @param startPos
	 * @param endPos
	 * @return
	 */
	byte[] getDatas(int startPos,int endPos);
	
	/**
	 * 获取需要下载的文件大小[字节]
	 * @return
	 */
	int getFilesize();
}
