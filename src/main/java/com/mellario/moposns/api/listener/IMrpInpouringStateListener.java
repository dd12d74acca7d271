package com.mellario.moposns.api.listener;

/**
 * 安装包装载状态监听
 */
public interface IMrpInpouringStateListener {
	/** 安装状态-进行中 */
	public static final int MRP_MANAGER_INPOURING = 0x00000000;
	
	/** 安装状态-成功 */
	public static final int MRP_MANAGER_COMPLETE_SUCCESS = 0x00000001;
	
	/** 安装状态-失败 */
	public static final int MRP_MANAGER_COMPLETE_FAILED = 0x00000002;
	
	/**
	 * 安装状态
	 * @param state 状态.{@link #MRP_MANAGER_COMPLETE_FAILED}, {@link #MRP_MANAGER_COMPLETE_SUCCESS}, {@link #MRP_MANAGER_INPOURING}
	 */
	void onState(int state);
	
	/** 下载状态 */
	void onDownloadState(String proc);
}
