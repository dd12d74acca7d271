package com.mellario.moposns.api.listener;

/**
 * esb状态变化监听器
 *
 */
public interface IESBConnectStateChangeListener {
	/** conn监听器的状态-未连接 */
	public static final int ESB_STATE_UNCONNECTED = 0;
	
	/** conn监听器的状态-连接中 */
	public static final int ESB_STATE_CONNECTING = 1;
	
	/** conn监听器的状态-已连接 */
	public static final int ESB_STATE_CONNECTED = 2;
	
	/** esb连接消息监听,状态 START DIAL **/
	public static final int ESB_MSG_STAT_START_DIAL = 0;
	
	/** esb连接消息监听,状态 DIAL_SUCCESS **/
	public static final int ESB_MSG_STAT_DIAL_SUCCESS = 1;
	
	/** esb连接消息监听,状态 DIAL_FAILED **/
	public static final int ESB_MSG_STAT_DIAL_FAILED = 2;
	
	/** esb连接消息监听,状态 START_CONNECT **/
	public static final int ESB_MSG_STAT_START_CONNECT = 3;
	
	/** esb连接消息监听,状态 CONNECT_SUCCESS **/
	public static final int ESB_MSG_STAT_CONNECT_SUCCESS = 4;
	
	/** esb连接消息监听,状态 CONNECT_FAILED_TRY_NEXT **/
	public static final int ESB_MSG_STAT_CONNECT_FAILED_TRY_NEXT = 5;
	
	/** esb连接消息监听,状态 CONNECT_FAILED **/
	public static final int ESB_MSG_STAT_CONNECT_FAILED = 6;
	
	/** esb连接消息监听,状态 CONNECT_BROKEN **/
	public static final int ESB_MSG_STAT_CONNECT_BROKEN = 7;
	
	/** esb连接消息监听,状态 CREATE_SOCKET_FAILED **/
	public static final int ESB_MSG_STAT_CREATE_SOCKET_FAILED = 8;
	
	/** esb连接消息监听,状态 CONNECT_DROP_NORMAL **/
	public static final int ESB_MSG_STAT_CONNECT_DROP_NORMAL = 9;
	
	/** esb连接消息监听,状态 CONNECT_DROP_ACCOUNT_RELOGINE **/
	public static final int ESB_MSG_STAT_CONNECT_DROP_ACCOUNT_RELOGINE = 10;
	
	/**
	 * 连接状态变化
	 * @param state 连接状态 
	 * @see #ESB_STATE_CONNECTED
	 * @see #ESB_STATE_CONNECTING
	 * @see #ESB_STATE_UNCONNECTED
	 * @param connMsgState 连接消息状态 
	 * @see #ESB_MSG_STAT_START_DIAL
	 * @see #ESB_MSG_STAT_DIAL_SUCCESS
	 * @see #ESB_MSG_STAT_DIAL_FAILED
	 * @see #ESB_MSG_STAT_START_CONNECT
	 * @see #ESB_MSG_STAT_CONNECT_SUCCESS
	 * @see #ESB_MSG_STAT_CONNECT_FAILED_TRY_NEXT
	 * @see #ESB_MSG_STAT_CONNECT_FAILED
	 * @see #ESB_MSG_STAT_CONNECT_BROKEN
	 * @see #ESB_MSG_STAT_CREATE_SOCKET_FAILED
	 * @see #ESB_MSG_STAT_CONNECT_DROP_NORMAL
	 * @see #ESB_MSG_STAT_CONNECT_DROP_ACCOUNT_RELOGINE
	 */
	void onConnectStateChange(int state,int connMsgState);
}
