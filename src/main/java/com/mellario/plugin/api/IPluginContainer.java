package com.mellario.plugin.api;

public interface IPluginContainer {

	void start();
	
	void stop();
}
