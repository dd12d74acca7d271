/*
 * These are string keys under which modules store and read shared data. DataPointManager reads the
 * current-account key to get the user id.
 */
package com.mellario.moposns.api;

public interface IGlobalKeyDefine {

	/** 登陆模块：当前账号信息所使用的key值 */
	public static final String KEY_REGLOGIN_CURRENTACCOUNTLOGININFO = "Login_AccountLoginInfo_CurrentAccountLoginInfo";

	/**ESB模块：连接状态所使用的key值 */
	public static final String KEY_ESB_CURRENTCONNECTSTATE = "ESB_Boolean_CurrentConnectState";
	/** 登陆模块：历史登陆账号信息的key值 */
	public static final String KEY_REGLOGIN_HISTORY = "Login_List_AccountInfo_History";
	/** 登陆模块：上次登陆账号信息的key值 */
	public static final String KEY_REGLOGIN_LASTLOGINACCOUNT = "Login_AccountInfo_LastLoginAccountInfo";

}
