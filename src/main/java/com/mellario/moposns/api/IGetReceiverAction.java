package com.mellario.moposns.api;

import android.content.Intent;

import com.mellario.moposns.api.listener.IGetReceiverActionListener;

/**
 * 
 * 通过使用GetReceiverAction能得到系统发送过来的广播， 并通知给其他的模块
 */
public interface IGetReceiverAction {
	/**
	 * 
	 * 添加一个广播接收(变化)监听者
	 * 
	 * @param mActionListener
	 * @return
	 */
	IRemovable addListener(IGetReceiverActionListener mActionListener);

	/**
	 * 通知所有接收到的对象，接收到广播的信息
	 * 
	 * @param intent
	 */
	void notifyResult(Intent intent);
}
