package com.mellario.moposns.api;

import com.mellario.moposns.api.bean.MrpStartParam;

public interface IEmulatorNativeAdapter {
    /**
     * <pre>
     * N2J_DispatcherESBMessage:dispater接收到数据的下推功能
     * 
     * 参数: @param type 
     *       @param out_pushData
     *       @return void
     */
    void N2J_DispatcherESBMessage(int type , byte[] out_pushData);

    /**
     * <pre>
     * sendESBMessage:发送ESB的数据包
     * 
     * 参数: @param user_info
     * 参数: @param type  //扩展模块的下推协议类型. 
     * 参数: @param pushType  // 主扩展模块的类型
     * 参数: @return
     */
    boolean sendESBMessage(byte[] user_info, int type, int pushType);

    /**
     * <pre>
     * J2N_emulatorExFunction:模拟器或者models
     * 
     * 参数: @param type
     * 参数: @param tag
     * 参数: @param user_info
     * 参数: @return
     */
    boolean J2N_emulatorExFunction(int type, int tag, byte[] user_info);

    /**
     * <pre>
     * N2J_ESBStateChange:ESB的接口模块的连接的状态
     * 
     * 参数: @param esbState
     * @return void
     * @exception
     */
    void N2J_ESBStateChange(int esbState);

    /**
     * <pre>
     * N2J_emulatorExFunction:接收emulator的扩展函数
     * 
     * 参数: @param type
     * 参数: @param tag
     * 参数: @param datalen
     * @return void
     * @exception
     */
    void N2J_emulatorExFunction(int type, int tag, byte[] datalen);
    
    /**
     * 重启mainext
     */
    void rebootMainext();

    /**
     * <pre>
     * connectESBServer:重新连接ESB服务器
     * 
     * 参数: @return
     * 
     * @return void
     * @exception
     */
    void connectESBServer();

    /**
     * <pre>
     * setAccountInfo:给Mini账号信息&断线重连密钥
     * 
     * 参数: @param qqId 
     * 参数: @param miniUserTicket 
     * 参数: @param reconnectKey  
     * 参数: @return void
     */
    void setAccountInfo(String qqId, String miniUserTicket, String reconnectKey);

    /**
     * <pre>
     * setESBModuleRegisterState:设置ESB模块的注册状态
     * 
     * 参数: @param moudleNumber 
     * 参数: @param isRegister  
     * @return void
     * @exception
     */
    void setESBModuleRegisterState(int moudleNumber, boolean isRegister);

    /**
     * <pre>
     * 设置ESBEngine
     *
     * 参数: @param ESBEngine
     */
    void setESBEngine(IESBEngine ESBEngine);
    

    /**
     * <pre>
     * 设置启动器
     * 
     * 参数: @param mrpLauncherImpl
     */
    void setLauncherHandle(IMrpLauncher mrpLauncherImpl);

    /**
     * <pre>
     * 设置启动参数
     * 
     * 参数: @param mrpStartParam
     */
    void setStartMrpParam(MrpStartParam mrpStartParam);


    /**
     * <pre>
     * 同时设置启动参数，并且启动
     * 
     * 参数: @param mrpStartParam
     */
    boolean setStartMrpParamAndLaunch(MrpStartParam mrpStartParam);

    /**
     * <pre>
     * 设置MrpInfoManager的句柄
     * 
     * 参数: @param mrpInfoManager
     */
    void setMrpInfoManagerHandle(IMrpInfoManager mrpInfoManager);

}
