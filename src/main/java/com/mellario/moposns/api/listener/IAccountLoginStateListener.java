package com.mellario.moposns.api.listener;

/**
 * 登陆状态监听
 */
public interface IAccountLoginStateListener{
	
	/** 登陆状态-未登陆 */
	public static final int LOGIN_STATE_UNLOGINED = 0;
	
	/** 登陆状态-登陆中 */
	public static final int LOGIN_STATE_LOGINING = 1;
	
	/** 登陆状态-已登陆 */
	public static final int LOGIN_STATE_LOGINED = 2;
	
	/** 登陆状态-登出中 */
	public static final int LOGIN_STATE_LOGINOUTING = 3;
	
	/** 注册-登陆状态-成功 */
	public static final byte REGLOGIN_RESULT_SUCCESS = 0;
	
	/** 注册-登陆状态-服务器错误 */
	public static final byte REGLOGIN_RESULT_SERVER_ERROR = 1;
	
	/** 注册-登陆状态-帐号不存在 */
	public static final byte REGLOGIN_RESULT_LOGIN_ACCOUNT_MISS = -1;
	
	/** 注册-登陆状态-密码错误 */
	public static final byte REGLOGIN_RESULT_LOGIN_PASSWORD_ERROR = -2;
	
	/** 注册-登陆状态-帐号冻结 */
	public static final byte REGLOGIN_RESULT_LOGIN_ACCOUNT_FROZEN = -3;
	
	/** 注册-登陆状态-帐号名称已存在 */
	public static final byte REGLOGIN_RESULT_LOGIN_ACCOUNTNAME_EXIST = -4;
	
	/** 注册-登陆状态-昵称已存在 */
	public static final byte REGLOGIN_RESULT_LOGIN_NICKNAME_EXIST = -5;
	
	/** 注册-登陆状态-自定义错误提示信息 */
	public static final byte REGLOGIN_RESULT_LOGIN_CUSTOM_ERROR_MSG = -99;
	
	/** 注册-登陆状态-发送注册登陆消息错误 */
	public static final byte REGLOGIN_RESULT_SEND_MESSAGE_ERROR = -100;
	
	/** 注册-登陆状态-会话已过期 */
	public static final byte REGLOGIN_RESULT_TICKOUT = -101;
	
	/** 注册-登陆状态-状态不匹配 */
	public static final byte REGLOGIN_RESULT_ESB_STATE_MISMATCH = -102;
	
	/** 注册-登陆状态-esb连接错误 */
	public static final byte REGLOGIN_RESULT_ESB_CONNECT_FAILED = -103;
	
	/** 注册-登陆状态-esb超时 */
	public static final byte REGLOGIN_RESULT_LOGIN_TIMEOUT = -104;
	
	/**
	 * 当前登陆状态
	 * @param state 状态码.{@link #LOGIN_STATE_LOGINED}, {@link #LOGIN_STATE_LOGINING}, {@link #LOGIN_STATE_LOGINOUTING}, {@link #LOGIN_STATE_UNLOGINED}
	 * @param msg 提示信息
	 * @param resultState 结果状态
	 */
	void onState(int state, String msg,int resultState);
}
