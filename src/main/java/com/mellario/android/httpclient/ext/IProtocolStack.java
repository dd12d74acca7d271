/*
 * Declares how callers send typed protocol requests or plain GETs and get decoded responses back
 * through a listener. The same user object given to a request is handed back to that listener.
 */
package com.mellario.android.httpclient.ext;

import com.mellario.android.httpclient.RequestFuture;
import com.mellario.commons.codec.bean.AbsOutPacket;

public interface IProtocolStack {
	public <U,RESP> RequestFuture sendRequest(String protocol,AbsOutPacket requestData
			,int tag
			,U userObject
			,IProtocolResponseListener<U,RESP> responseListener);

	/**
	 * The extra flag selects synchronous mode. In ProtocolStackImpl, the shorter overload passes
	 * false, which means asynchronous.
	 */
	public <U,RESP> RequestFuture sendRequest(String protocol,AbsOutPacket requestData
			,int tag
			,U userObject
			,IProtocolResponseListener<U,RESP> responseListener
			, boolean bSyncmode);
	
	
	// 只有GET 没有头
	public <U,RESP> RequestFuture getRequest(String fullUrl
			,Class<RESP> responseClazz
			,int tag
			,U userObject
			,IProtocolResponseListener<U,RESP> responseListener);
	
	// 只有GET 没有头
	public <U,RESP> RequestFuture getRequest(String fullUrl
			,Class<RESP> responseClazz
			,int tag
			,U userObject
			,IProtocolResponseListener<U,RESP> responseListener
			,boolean bSyncMode);
}
