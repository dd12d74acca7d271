/*
 * Base for outgoing push requests. Each packet carries the client type, channel id and app version
 * read from AppInfo when it is created. The constructor adds the plugin version it is given and
 * the measured screen size, and setPushId can add a push id. Subclasses add fields and may declare
 * other response types.
 */
package com.mellario.moposns.service.packet;

import android.content.Context;
import android.view.WindowManager;

import com.mellario.android.httpclient.ext.ResponseType;
import com.mellario.commons.codec.bean.AbsOutPacket;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.moposns.api.bean.AppInfo;

/**
 * SNS请求的基类
 */
@ResponseType(clazz = PushMessagePacket.class)
public class PushRequestPacket extends AbsOutPacket {
	@TLVAttribute(tag = 80)
	public short clientType =  AppInfo.getClientType();

	@TLVAttribute(tag = 83)
	protected String channelId = AppInfo.getChannelId();

	@TLVAttribute(tag = 2001)
	protected int versionCode = AppInfo.getVersionCode();

	@TLVAttribute(tag = 71610005)
	protected int pluginVersion = 0;
	
	@TLVAttribute(tag = 71610004)
	protected String screenSize;

	/**
	 * Stays 0 unless setPushId is called.
	 */
	@TLVAttribute(tag = 71610001)
	protected int pushId;
	
	/**
	 * The AppInfo field initializers run before this body. The context must be non-null and
	 * provide a WindowManager. Width and height are joined with no separator, so a 720 by 1280
	 * display gives "7201280".
	 */
	public PushRequestPacket(final Context context,int pluginVersion){
		this.pluginVersion=pluginVersion;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenSize = ""+wm.getDefaultDisplay().getWidth()+wm.getDefaultDisplay().getHeight();
	}

	
	/**
	 * Returns this so the call can be chained after construction.
	 */
	public PushRequestPacket setPushId(int push_id) {
		this.pushId = push_id;
		return this;
	}

	@Override
	public String toString() {
		 StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append("#PushID:").append(pushId).append("\n");
			sb.append("#客户等类型:").append(clientType).append("\n");
			sb.append("#渠道号:").append(channelId).append("\n");
			sb.append("#主程序版本号:").append(versionCode).append("\n");
			sb.append("#屏幕:").append(screenSize).append("\n");
			sb.append("#插件描述文件版本号:").append(pluginVersion).append("\n");
			return sb.toString();
	}
	
}
