/*
 * Contract for opening the account registration UI.
 */
package com.mellario.moposns.api;

public interface IAccountRegister {

	/**
	 * 
	 * 调用启动帐号注册UI
	 */
	public void lanuchAccountRegisterUI();
}
