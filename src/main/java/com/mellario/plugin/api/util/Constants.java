package com.mellario.plugin.api.util;

/**
 * 插件容器的运行开关，由应用在启动插件前设置
 */
public class Constants {

	// 调试模式：输出调试日志、每次启动都解压插件、不校验插件签名
	public static boolean DEBUG = false;

	// 加载插件前校验插件签名与宿主签名是否一致
	public static boolean VERIFY_SIGNATURE = true;
}
