package com.mellario.moposns.api.listener;

/**
 * esb信息发送监听器
 *
 */
public interface IESBMessageListener {
	/**
	 * 信息发送结果
	 * @param isCommand    是否命令
	 * @param cmdid 命令号
	 */
	public void onSendResult(boolean isCommand, int cmdid);
	
	/**
	 * 信息接收
	 * @param data 数据
	 */
	public void onReceiveMessage(byte[] data);
}
