/*
 * Contract for the account login module. It covers opening the login UI, logging in with a name
 * and password bytes, querying login state, logging out, and subscribing to state changes.
 */
package com.mellario.moposns.api;

import android.app.Activity;

import com.mellario.moposns.api.listener.IAccountLoginStateListener;

import java.util.Map;

public interface IAccountLogin {

	/**
	 * 
	 * 调用启动市场账号登录(或注册)
	 * 
	 * @param context
	 */
	public boolean lanuchAccountLoginUI(Activity context);

	/*
	 * 获得当前用户名
	 */
	public String getAccountName();

	/*
	 * 返回当前是否正在登录(如果是true 则应该不让用户再次登录)
	 */
	public boolean isLogining();

	public boolean accountLogin(String accountName, byte[] password);
	
	public boolean callAccountWithParams(Map<String, Object> paramsMap);

	/*
	 * 返回当前是否已经登录
	 */
	public boolean isLogined();

	/**
	 * Calling remove on the returned handle unregisters the listener.
	 */
	public IRemovable addAccountLoginStateChangeListener(
			IAccountLoginStateListener accountLoginStateListener);

	/* 得到当前登录状态 */
	public int getAccountLoginState();

	/* 退出登录(注销) */
	public void accountLoginOut();
}
