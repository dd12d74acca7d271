package com.mellario.moposns.api;

import com.mellario.moposns.api.listener.IESBConnectStateChangeListener;
import com.mellario.moposns.api.listener.IESBMessageListener;

/**
 * ESB 协议处理模块专用接口
 */
public interface IESBEngine {

    /**
     * 
     * 调用回调函数，通知外部数据发送的结果
     * 
     * @param errorCode  状态码
     * @param isUserData 是否为用户数据
     * @param seqId      序列号
     */
    void ESBReceiveSendMessageResult(int errorCode, boolean isUserData, int seqId);
    
    /**回调函数，通知外部收到对应模块的下推消息
     * @param nInPushType 模块ID
     * @param dataBuf 消息的数据
     */
     void ESBReceiveMessage(int nInPushType,   byte [] dataBuf);
    
    /**接口，通知内部ESB的状态
     * @param nESBState ESB的状态
     */
     void ESBStateChange(int nESBState);

    /**接口，通知内部主扩展的状态
     * @param nMainExtState 主扩展的状态
     */
     void MainExtStateChange(int nMainExtState);

    /**
     * 连接ESB服务器
     */
    void connectESBServer();

    /**
     * 
     * 帐号信息设置
     * 
     * @param skyId
     * @param ticket
     * @param reconnectKey
     */
    void setAccountInfo(String skyId, String ticket, String reconnectKey);

    /**
     * 发送模拟器的 EX_FUNCTION 到 服务器上面
     * 
     * @param type
     * @param tag
     * @param payload
     * @return
     */
    boolean sendEmulatorExFunction(int type, int tag, byte[] payload);

    /**
     * 接收模拟器的 EX_FUNCTION 包含模拟器/签名信息
     * 
     * @param functionId
     * @param subFunctionId
     * @param payload
     */
    void receiveEmulatorExFunction(int functionId, int subFunctionId, byte[] payload);

    /**
     * 添加连接状态变化监听者
     * 
     * @param listener 监听者
     */
    IRemovable addConnectStateChangeListener(IESBConnectStateChangeListener listener);

    /**
     * ESB协议处理引擎是否已经正确运行
     * 
     * @return  正在连接true，没有连接false
     */
    boolean isESBConnecting();
    
    /**
     * ESB协议处理引擎是否连接上服务器
     * 
     * @return  false表示没有连上服务器，或者连接正在断开或已断开 ，true表示已连接服务器
     */
    boolean isESBConnected();

    /**发送消息接口
     * @param dataBuf  消息的数据内容
     * @param nOutPushType  模块ID
     * @param nDownPushType  扩展模块的下推ID
     * @return 发送结果
     */
    boolean sendESBMessage(byte[] dataBuf, int nOutPushType, int nDownPushType);
    
    /**
     * ESB协议处理引擎退出接口
     */
    void quit();

    /**
     * <pre>
     * addMessageListener: 添加消息监听者，对一类或者所有消息进行监听
     * 
     * 参数: @param listener listener 监听者
     * 参数: @param typeId(PushType) 收到的消息类型，-1表示收到所有的消息都通知这个监听者
     * 参数: @return 监听者Registered后如果需要删除，调用这个返回值的释放接口
     */
    IRemovable addMessageListener(IESBMessageListener listener, int typeId);

}
