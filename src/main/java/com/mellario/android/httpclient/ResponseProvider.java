/*
 * Base callback type for one HTTP response. handlerResponse reads the entity into bytes via
 * getResponseData, then dispatches on the status code: below 300 goes to onSuccess, otherwise to
 * onFailure with an HttpResponseException. The package-level byte/header overloads forward to the
 * public abstract onSuccess(int, Object, Header...) and onFailure(int, Throwable), but only while
 * the thread is not interrupted. onStart, onPreRequest, onRetry, onProgress and onComplete are
 * overridable hooks with default behaviour. isSync and priority are settings carried by the
 * provider.
 */
package com.mellario.android.httpclient;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;

public abstract class ResponseProvider {
    public static final String TAG = "HttpResponseProvider";
    /**
     * Size of each read chunk, and also the initial buffer capacity when the length is unknown.
     */
    private static final int BUFFER_SIZE = 1024;
   

    /**
     * 当前请求是否为同步请求
     */
   boolean isSync = false;

    /**
     * Defaults to 5; nothing in this class reads it.
     */
    int priority = 5;// 指定请求的优先级

    /**
     * 从Entity中取出字节数组(需要注意,如果期望是非文本类型,消耗时间带的情况下需要在这时候,这时候可以通过重写这个函数,调用super,然后对返回的byte类型进行处理)
     */
    byte[] getResponseData(HttpEntity entity) throws IOException {
        byte[] responseBody = null;
        if (entity != null) {
            InputStream instream = entity.getContent();
            if (null != instream) {
                long contentLength = entity.getContentLength();
                // ByteArrayBuffer takes an int capacity, so larger declared lengths are rejected.
                // This unchecked exception is not an IOException.
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("\u83b7\u53d6\u5230\u7684content-len\u592a\u5927\u4e86!");
                }
                try { // 根据Length声明buffer大小,否则声明默认的大小
                    if (contentLength < 0) {
                        // An unknown length (-1) starts the buffer at 1024, and the buffer grows
                        // as bytes are appended. Progress then reports the unknown total as -1, so
                        // a 3000-byte body ends with onProgress(3000, -1).
                        contentLength = BUFFER_SIZE;// 默认
                    }
                    ByteArrayBuffer bytebuffer = new ByteArrayBuffer((int) contentLength);
                    try {
                        byte[] tmp = new byte[BUFFER_SIZE];
                        int l, count = 0;
                        // do not send messages if request has been cancelled
                        while ((l = instream.read(tmp)) != -1
                                && !Thread.currentThread().isInterrupted()) {
                            count += l;
                            bytebuffer.append(tmp, 0, l);
                            // count is cumulative. With a declared 2500 bytes read in full chunks,
                            // the calls are (1024, 2500), (2048, 2500) and (2500, 2500).
                            onProgress(count, (int) entity.getContentLength());
                        }
                        responseBody = bytebuffer.toByteArray();
                    } finally {
                        try {
                            // Close errors are ignored so the body already read is still returned.
                            instream.close();
                        } catch (Exception e) {
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Converts the Error into an IOException so callers handle it like any other
                    // read failure.
                    System.gc();
                    throw new IOException("OutOfMemoryError\u4e86");
                }
            }// end of if(instream)
            try {
                // Releases the entity's remaining content; failures here are ignored.
                entity.consumeContent();
            } catch (Exception e) {
            }
        }
        // Null when there is no entity or no content stream.
        return responseBody;
    }

    /**
     * 取出响应数据后根据statuscode调用onSuccess或者onFailure,并返回响应数据
     */
    byte[] handlerResponse(HttpResponse response) throws IOException {
        byte[] resposedata = null;
        // When interrupted, the body is not read, no callback fires, and null is returned.
        if (!Thread.currentThread().isInterrupted()) {
            StatusLine status = response.getStatusLine();
            resposedata = getResponseData(response.getEntity());
            if (!Thread.currentThread().isInterrupted()) {
                // Redirects count as failures too. For example, 301 calls onFailure with
                // HttpResponseException(301, reason), and the body bytes are still returned.
                if (status.getStatusCode() >= 300) {
                    onFailure(status.getStatusCode(), response.getAllHeaders(), resposedata,
                            new HttpResponseException(status.getStatusCode(), status
                                    .getReasonPhrase()));
                } else {
                    onSuccess(status.getStatusCode(), response.getAllHeaders(), resposedata);
                }
            }
        }

        return resposedata;
    }

    /**
     * 相应成功回调
     * 
     * 需要注意:
     * 
     * onSuccess()参数为byte[],这个接口是给予用户自行处理,一般的改错的话只需要继承TextResponseListener,然后将改错写在onSuccess()函数里面,这个函数的第二个参数为:String
     * 一般来说 byte[]拿出来，我们干什么？交给onSuccess() 是希望String 而已。所以呢，这里提供了TextResponseListener
     * 
     * @param content
     *            the body of the HTTP response from the server
     */
    public abstract void onSuccess(int statusCode, Object content, Header... headers);

    /**
     * 这个函数内部调用了onSuccess(statusCode, content, headers)
     */
    void onSuccess(int statusCode, Header[] headers, byte[] content) {
        if (!Thread.currentThread().isInterrupted()) {
            // Passes the raw byte[] as the Object content. TextResponseListener overrides this
            // overload to pass a String instead.
            onSuccess(statusCode, content, headers);
        }
    }

    /**
     * <p>
     * 这个函数内部调用了onFailure(statuscode, throwable)
     * 
     * 
     * 相应失败回调(可以获取statascode和失败返回的内存数据以及Headers)
     * 
     * @param statascode
     * @param content
     * @param headers
     * @param e
     */
    void onFailure(int statascode, Header[] headers, byte[] content, Throwable e) {
        if (!Thread.currentThread().isInterrupted()) {
            // Headers and content are dropped here; subclasses receive only the code and the
            // throwable.
            onFailure(statascode, e);
        }
    }

    /**
     * 处理onFailure(所有报错回调处理统一交给onFialure)
     * 
     * @param statusCode
     *            响应的状态码
     * @param e
     *            the underlying cause of the failure
     */
    public abstract void onFailure(int statusCode, Throwable e);

    /**
     * 获取到响应的大小回调(可以用作下载进度显示使用)
     * 
     * @param count
     *            已获取到的大小
     * @param contentLength
     *            总共下载的大小
     */
    public void onProgress(int count, int contentLength) {
    }

    /**
     * 
     * Fired when the request is started, override to handle in your own code
     */
    public void onStart() {
    }

    /**
     * Fired in all cases when the request is finished, after both success and failure,
     */
    public void onComplete() {
    }

    /**
     * 是否需要继续请求(请求前判断)
     * 
     * @return
     */
    public boolean onPreRequest() {
        // Returning false skips the request entirely, while onComplete and the status listener
        // still run.
        return true;
    }

    /**
     * 重试时回调
     */
    public void onRetry() {
        Log.d(TAG, "\u91cd\u8bd5..");
    }

    /**
     * 设置同步模式(同步模式状态下不会具体协议实现的线程池,而是采用当前执行线程执行)
     * 
     * @param isSync
     * @return
     */
   public ResponseProvider setSyncMode(boolean isSync) {
        this.isSync = isSync;
        // Returns this so the call can be chained.
        return this;
    }
}
