/*
 * Turns typed protocol requests into HTTP calls through an injected IHttpClient, and decodes byte
 * responses back into typed objects. sendRequest maps a protocol name to a URL with the
 * IUrlGenerator, takes the response type from the request's @ResponseType annotation, and posts
 * the packet. getRequest issues a GET on a URL and response class given by the caller. Both wrap
 * the caller's listener in a ByteResponseListener: its onSuccess decodes the bytes with the shared
 * TLV codec, and its onFailure forwards the HTTP status. Both setters must be called before the
 * first request.
 */
package com.mellario.android.httpclient.ext;

import android.util.Log;

import com.mellario.android.httpclient.ByteResponseListener;
import com.mellario.android.httpclient.IHttpClient;
import com.mellario.android.httpclient.RequestFuture;
import com.mellario.commons.codec.bean.AbsInPacket;
import com.mellario.commons.codec.bean.AbsOutPacket;
import com.mellario.commons.codec.bean.BeanCodecSupportTLV;
import com.mellario.commons.codec.bean.CodecUtils;

import org.apache.http.Header;

public class ProtocolStackImpl implements IProtocolStack{
	
    /**
     * Null until setHttpClient is called, and both request paths use it directly, so it must be
     * set first.
     */
    private IHttpClient httpClient=null;
    /**
     * Only sendRequest uses this; getRequest takes a full URL as given.
     */
    private IUrlGenerator urlGenerator;
    private BeanCodecSupportTLV codec=null;
    
    public ProtocolStackImpl()
    {
    	// A single codec instance, shared by every decode this stack performs.
    	codec = new BeanCodecSupportTLV();
    }
    
	@Override
	public <U, RESP> RequestFuture  getRequest(String fullUrl,
			Class<RESP> responseClazz, int tag, U userObject,
			IProtocolResponseListener<U, RESP> responseListener) {
		// Passing false selects asynchronous mode.
		return getRequest(fullUrl, responseClazz, tag, userObject
				, responseListener, false);
	}
	
	@Override
	public <U, RESP> RequestFuture  getRequest(final String fullUrl,
			final Class<RESP> responseClazz, int tag, final U userObject,
			final IProtocolResponseListener<U, RESP> responseListener,boolean bSyncMode) {
	
       // The anonymous listener captures the caller's userObject and listener, so each response
       // reaches the listener with the same user object. The tag goes to ByteResponseListener.
       return httpClient.get(fullUrl, new ByteResponseListener(tag)
         {
 			@Override
 			public void onFailure(int statusCode, Throwable error) {
 				
 				// With a null listener, failures are dropped silently.
 				if(responseListener!=null)
 				{
 					responseListener.onFail(userObject, statusCode, error);
 				}
 			}

 			@Override
 			public void onStart() {
 				
 			}

 			@Override
 			public void onComplete() {
 				
 			}

 			@Override
 			public void onSuccess(int statusCode, Object _data,
 					Header... headers) {
 				
                 // decoded becomes true only after decoding succeeds. Any exception after that
                 // point, including one thrown by the caller's onSuccess, is caught but not
                 // reported through onFail, so the caller never receives both callbacks.
                 boolean decoded=false;
                 try{
                	 if(_data==null) throw(new Exception("无数据返回!"));
                	 // If the payload is not a byte[], the cast throws ClassCastException, and the
                	 // catch turns it into onFail with status 0.
                	 byte[] rawFrame = (byte[])_data;
               	  RESP resp =null;
               	  // If either the response class or the listener is null, the bytes are discarded
               	  // and no callback fires.
               	  if(responseClazz!=null&&responseListener!=null)
               	  {
               		 resp=CodecUtils.decode(rawFrame, codec, responseClazz);
               		 // A response that extends AbsInPacket also keeps the raw bytes in its data
               		 // field.
               		 if(resp instanceof AbsInPacket)
                		 {
                		   ((AbsInPacket) resp).data=rawFrame;
                		 }
               		decoded=true;
               		responseListener.onSuccess(userObject, resp);
               	  }
 				 }catch(Exception e)
 					{
 						if(responseListener!=null&&!decoded)
     					{
     						// Status 0 marks a local payload or decode error, as opposed to an
     						// HTTP status.
     						responseListener.onFail(userObject, 0, e);
     					}
 					}
 			}
         }.setSyncMode(bSyncMode));
	}

	@Override
	public <U, RESP> RequestFuture  sendRequest(String protocol,
			AbsOutPacket requestData, int tag, U userObject,
			IProtocolResponseListener<U, RESP> responseListener) {
		// 默认异步模式
		return sendRequest(protocol, requestData, tag, userObject, responseListener, false);
	}

	@Override
	public <U, RESP> RequestFuture  sendRequest(String protocol, AbsOutPacket requestData,
			int tag, final U userObject,
			final IProtocolResponseListener<U, RESP> responseListener, boolean bSyncmode) {
		// Checked before reflection, because getResponseClazz reads the packet's class.
		if(requestData==null){throw(new RuntimeException("参数错误!"));}
		@SuppressWarnings("unchecked")
		final Class<RESP> responseClazz = (Class<RESP>) ResponseHelper.getResponseClazz(requestData);
		// Resolved once and captured, so both callbacks log the same URL.
		final String fullUrl = urlGenerator.toUrl(protocol);
		
		return httpClient.post(null,fullUrl,requestData , new ByteResponseListener(tag)
         {
			@Override
			public void onFailure(int statusCode, Throwable error) {
				
				Log.e("HttpResponseProvider", "url:" + fullUrl + "," + "协议Http返回：" + statusCode+",e:"+error.getMessage());
				if(responseListener!=null)
				{
					responseListener.onFail(userObject, statusCode, error);
				}
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onComplete() {
				
			}

			@Override
			public void onSuccess(int statusCode, Object _data,
					Header... headers) {
				
                 // Same decode-and-dispatch flow as getRequest's onSuccess, plus logging of the
                 // URL and status.
                 boolean decoded=false;
                 try{
                	 Log.i("HttpResponseProvider", "url:" + fullUrl + "," + "协议Http返回：" + statusCode);
                	 if(_data==null) throw(new Exception("无数据返回!"));
                	 byte[] rawFrame = (byte[])_data;
               	  RESP resp =null;
               	  if(responseClazz!=null&&responseListener!=null)
               	  {
               		 resp=CodecUtils.decode(rawFrame, codec, responseClazz);
               		 if(resp instanceof AbsInPacket)
                		 {
                		   ((AbsInPacket) resp).data=rawFrame;
                		 }
               		decoded=true;
               		responseListener.onSuccess(userObject, resp);
               	  }
				}catch(Exception e)
					{	
						e.printStackTrace();
						if(responseListener!=null&&!decoded)
    					{
    						responseListener.onFail(userObject, 0, e);
    					}
					}
			}
        }.setSyncMode(bSyncmode));
	}
	
	/**
	 * Must be called before getRequest or sendRequest.
	 */
	public final void setHttpClient(IHttpClient httpClient)
	{
		this.httpClient=httpClient;
	}
	
	public final void setUrlGenerator(IUrlGenerator generator)
	{
		this.urlGenerator=generator;
	}
}
