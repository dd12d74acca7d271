package com.mellario.moposns.api;

/**
 * 游戏大厅接口。通过该接口可以调用游戏大厅模块的功能
 * 
 * 通过调用launchGamehallUI开始游戏大厅界面； 
 * 另外， 通过 IAccountLogin类 就可以启动游戏大厅的登录和注册界面
 */
public interface IGameHall {

	/**
	 * 启动游戏大厅界面
	 */
	public void launchGamehallUI();
}
