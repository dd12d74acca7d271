package com.mellario.moposns.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.moposns.common.CommonInitializer;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.service.helper.PreferenceUtil;

import java.io.File;

/**
 * 推送查询服务，运行在独立进程 ":skyPush" 中（该进程跳过了MoposnsApplication的初始化）
 */
public class PushQueryService extends Service {

	private ProtocolStackImpl protocolStack;

	@Override
	public void onCreate() {
		super.onCreate();
		// 本进程未经过应用的初始化，自行读取外部配置并建立协议栈
		CommonInitializer.init();
		protocolStack = new ProtocolStackImpl();
		protocolStack.setHttpClient(new AsyncHttpClient());
		protocolStack.setUrlGenerator(new UrlConfig());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public IProtocolStack getHttpClient() {
		return protocolStack;
	}

	/**
	 * 插件描述文件(repo/plugin.description)的版本号，读取失败为0
	 */
	public int getPluginVersion() {
		String text = PreferenceUtil.readFileText(getFilesDir() + File.separator + "repo"
				+ File.separator + "plugin.description");
		try {
			return JSONObject.parseObject(text).getIntValue("version");
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * SNS推送的通知已被点击或清除
	 */
	public void onSnsPushHandled() {
	}
}
