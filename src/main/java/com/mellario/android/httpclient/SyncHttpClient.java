/*
 * Marks the provider as synchronous before delegating to the inherited sendRequest, so code that
 * reads isSync sees this request as synchronous. Nothing else about the request changes.
 */
package com.mellario.android.httpclient;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * 实现了一个同步的版本:
 * 
 * @Description: 实现同步的HttpClient. <br>
 */
public class SyncHttpClient extends AsyncHttpClient {
    @Override
    protected RequestFuture sendRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest request, String contentType, ResponseProvider responseProvider,
            String tag) {
        responseProvider.isSync = true;
        return super.sendRequest(client, httpContext, request, contentType, responseProvider, tag);
    }

}
