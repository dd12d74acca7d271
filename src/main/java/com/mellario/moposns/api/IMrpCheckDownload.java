package com.mellario.moposns.api;

/**
 * 
 * 这个模块主要是解决，在不连接网络的时候，提示用户是否安装好
 */

public interface IMrpCheckDownload {

  
	/**
	 * <pre>
	 * 检查对应entry的MRP是否下载完成
	 *
	 * 参数: 
	 *      @param entryId 入口的ID
	 *      @return boolean 是否下载完成
	 */
	boolean checkEntryMrpIsDownloaded(String entryId);
	
	/**
	 * <pre>
	 * 检查浏览器是否下载完成
	 *
	 * 参数: 
	 *      @return boolean 是否下载完成
	 */
	
	boolean checkBrowserIsDownloaded();

}
