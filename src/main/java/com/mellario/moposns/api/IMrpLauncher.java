package com.mellario.moposns.api;

import android.content.Context;

public interface IMrpLauncher {
    /**
     * <pre>
     * 同步调用Mrp
     *
     * 参数: 
     *      @param context
     *      @param appId
     *      @param name
     *      @param arg
     */
	public void startMrp(Context context, String appId, String name, String arg);
	
    /**
     * <pre>
     * 异步调用Mrp
     *
     * 参数: 
     *      @param context
     *      @param id
     *      @param strMrpName
     *      @param strArg
     *      @param flagBits
     */
	
	
	public void starSingletMrp(Context context, String id, String strMrpName, String strArg, int flagBits);
    
    /**
     * <pre>
     *启动Browser
     *
     * 参数: 
     *      @param context
     *      @param url
     *      @param title
     */
    
    public void startMrpBrowser(Context context, String url, String title);
    
    /**
     * <pre>
     * 设置模拟器为运行状态
     */
    
    public void  setEmulatorRunning();
    
    /**
     * <pre>
     * 退出模拟器界面，返回到引擎界面
     *
     * 参数: 
     *      @param nIndex
     */
    
    public void ReturnEntryUI(int nIndex);
    
    
    /**
     * <pre>
     * 系统错误，主要是库创建失败，，返回enginge的Entry界面
     */
    
    public void ReturnEntryUIBecaseMrpError();    
}
