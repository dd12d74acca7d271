package com.mellario.moposns.api;

import com.mellario.moposns.api.bean.MrpDependence;
import com.mellario.moposns.api.bean.MrpSingleNode;
import com.mellario.moposns.api.listener.IMrpInpouringStateListener;

public interface IMrpInfoManager {

  
	/**
	 * <pre>
	 * 初始化下载MRP的List
	 *
	 * 参数: 
	 *      @param param
	 *      @param mrpInpouringStateListener 初始化下载的状态监听
	 *      @return int
	 */
	int initMrpInfoManagerMap(MrpDependence param, IMrpInpouringStateListener mrpInpouringStateListener);

	/**
	 * <pre>
	 * 注册一个MrpSingleNode
	 *
	 * 参数: 
	 *      @param param
	 *      @return int
	 */
	int addMrpInfo(MrpSingleNode param);

	/**
	 * <pre>
	 * 根据extId得到MRP的参数
	 *
	 * 参数: @param extId
	 * 
	 * @return void
	 * @exception
	 */
	public void getParamMrpByExtid(int extId);
	
}
