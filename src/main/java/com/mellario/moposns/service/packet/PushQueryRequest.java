/*
 * Push query request that adds a query type under tag 1005. It declares PushPayload as its
 * response, while the base class declares PushMessagePacket.
 */
package com.mellario.moposns.service.packet;

import android.content.Context;

import com.mellario.android.httpclient.ext.ResponseType;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

@ResponseType(clazz = PushPayload.class)
public class PushQueryRequest extends PushRequestPacket {
	
	@TLVAttribute(tag = 1005)
	private int queryType;


	public PushQueryRequest(final Context context,int pluginVersion,int queryType){
		super(context,pluginVersion);
		this.queryType = queryType;
	}
}
