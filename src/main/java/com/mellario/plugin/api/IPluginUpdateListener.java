package com.mellario.plugin.api;

public interface IPluginUpdateListener {
	void onNetConntected(String feature,String data);
	
	void onNetConntected(String feature);
}
