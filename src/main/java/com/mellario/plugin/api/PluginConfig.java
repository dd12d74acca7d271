/*
 * Process-wide settings held in mutable static fields that any code can read or change. They
 * switch the dependency-feature and update checks on or off and set the retry interval and limits
 * for waiting on plugin start.
 */
package com.mellario.plugin.api;

public class PluginConfig {

    public static String defaultFragment;

    //插件之间的依赖服务的check操作
    public static boolean checkDepsFeature = true;
    //检查插件的更新动作
    public static boolean checkPluginUpdate = true;
    //等待插件启动的时候，重复调用的时间间隔
    public static int waitStartRetryTime = 7;
    public static int waitStartTryTime = 0;
    //在等插件正在启动的时候，在主流程中最多等待的重试次数
    public static int waitBootingRetryNum = 40;
    public static int waitBootingTryNum = 0;
    public static boolean activityRebuild = false;
}
