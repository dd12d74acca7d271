/*
 * Delivers either a decoded response or a failure status, along with the caller's user object.
 */
package com.mellario.android.httpclient.ext;

/**
 * 协议响应回调接口
 */
public interface IProtocolResponseListener<U,RESP> {
	void onFail(U userObject,int statusCode,Throwable throwable);
	void onSuccess(U userObject,RESP response);
}
