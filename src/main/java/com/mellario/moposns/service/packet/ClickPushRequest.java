/*
 * Request packet for reporting a notification click. It adds nothing to the base request fields
 * and declares PushAckPacket as its response type.
 */
package com.mellario.moposns.service.packet;

import android.content.Context;

import com.mellario.android.httpclient.ext.ResponseType;

@ResponseType(clazz = PushAckPacket.class)
public class ClickPushRequest extends PushRequestPacket {

	public ClickPushRequest(final Context context,int pluginVersion){
		super(context,pluginVersion);
	}
}
