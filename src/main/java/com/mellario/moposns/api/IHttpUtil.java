package com.mellario.moposns.api;

import com.mellario.moposns.api.listener.INetworkStateChangeListener;

public interface IHttpUtil {
	/**
	 * 得到网络连接状态
	 */
	public int getConnectState();

	public static final int NETWORK_ERROR = 0;// 无连接
	public static final int NETWORK_GPRS = 1;// GPRS连接；
	public static final int NETWORK_WIFI = 2;// wifi连接；

	/**
	 * <pre>
	 * 得到当前的网络状况
	 * 
	 * 参数:
	 * @return char
	 * @exception
	 */
	public char getNetType();
    /** 
     * 得到网络类型
     *  0为无网络   1为GPRS 网络   2为wifi网络
     */
    public int getNetType2();

	/**
	 * 增加网络变化监听者
	 * 
	 * @param listener
	 * @return
	 */
	public IRemovable addNetworkStateChangeListener(
			INetworkStateChangeListener listener);

}
