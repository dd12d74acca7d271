package com.mellario.plugin.api.fragment.annotation;

/**
 * 插件Fragment所在Activity的类型
 */
public enum ActivityType {
	// 普通的ShardActivity
	NORMAL,
	// 独占的SingleInstanceActivity
	SINGLETON,
	// 透明
	TRANSPARENT,
	// 栈顶复用
	SINGLETOP,
	// 任务内单例
	SINGLETASK,
	// 竖屏
	ORIENTATION_PORTRAIT,
	// 横屏
	ORIENTATION_LANDSCAPE,
	// 未定义方向
	ORIENTATION_UNDEFINED
}
