/*
 * Callback that receives the container's log lines once they are ready.
 */
package com.mellario.plugin.api.log;

import java.util.List;

/**
 * 容器日志就绪的通知，由应用注册为feature后负责发送
 */
public interface PluginLogNotify {

	void onLogReady(List<String> logs);
}
