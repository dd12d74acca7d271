/*
 * Runs one HTTP request on the calling thread and reports it to a ResponseProvider and an optional
 * IProtocolStatusListener. run() fires the provider's start and pre-request hooks, requests()
 * repeats request() under the client's HttpRequestRetryHandler, and request() executes once and
 * hands the response to the provider. The provider reads the body and calls onSuccess or onFailure
 * itself. A StatusContext gathers the URL, timestamps, status code and body size, and is passed to
 * the listener at the end. retryed and isLoaded keep their values across attempts, so each
 * instance serves a single run.
 */
package com.mellario.android.httpclient;

import android.os.SystemClock;

import com.mellario.android.httpclient.ext.IProtocolStatusListener;
import com.mellario.android.httpclient.ext.StatusContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * MyHttpRunnable 实现了HTTP的具体请求
 */
class MyHttpRunnable implements Runnable {
    // HTTP的客户端相关
    private AbstractHttpClient client = null;
    private HttpContext context = null;
    private HttpUriRequest request = null;
    private ResponseProvider responseProvider = null;

    /**
     * Counts failed attempts. It is pre-incremented before being handed to the retry handler as
     * executionCount, so the first failure reports 1.
     */
    private int retryed = 0;
    /**
     * Set once the provider has handled a response. run() uses it to avoid a second failure
     * callback after the provider has already reported success or failure.
     */
    private boolean isLoaded = false;

    private final IProtocolStatusListener protocolStatusListener;

    final StatusContext ctx;

    public MyHttpRunnable(AbstractHttpClient client, HttpContext context, HttpUriRequest request,
            ResponseProvider responseProvider, IProtocolStatusListener protocolListener) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseProvider = responseProvider;
        this.retryed = 0;
        this.ctx = new StatusContext(request.getURI().toASCIIString());
        this.protocolStatusListener = protocolListener;
    }

    private HttpResponse request() throws UnknownHostException, IOException {

        HttpResponse response = null;

        // 实现请求
        if (!Thread.currentThread().isInterrupted()) {
            // A URI with no scheme, such as "/path", fails here before any network call. The
            // generic catch in requests() then passes it to the retry handler.
            if (this.request.getURI().getScheme() == null) {
                throw new MalformedURLException("getScheme request uri err");
            }
            response = this.client.execute(request, this.context);
            if (null != response) {
                // The status code is recorded even when there is no provider.
                ctx.responseCode = response.getStatusLine().getStatusCode();
            }

            // 过滤后续处理
            if (!Thread.currentThread().isInterrupted()) {
                // 对返回的数据进行处理
                if (null != this.responseProvider) {
                    // handlerResponse reads the whole body and itself calls onSuccess or
                    // onFailure. That is why isLoaded is set right after it.
                    byte[] bodydata = responseProvider.handlerResponse(response);
                    isLoaded = true;
                    if (null != bodydata && bodydata.length > 0) {
                        // An empty or null body leaves datasize at its previous value.
                        ctx.datasize = bodydata.length;
                    }
                }
            }
        }

        return response;
    }

    private HttpResponse requests() throws IOException {
        HttpRequestRetryHandler retryHandler = this.client.getHttpRequestRetryHandler();
        boolean retry = true;

        try {
            do {
                try {
                    // 请求回来的HTTPResponse只有一个,只是多次去请求.直到成功或者不再重试为止
                    return retry ? request() : null;
                } catch (UnknownHostException e) {
                    IOException ioException = new IOException("\u672a\u77e5\u7684\u4e3b\u673a\u5730\u5740: " + e.getMessage());
                    // On the first attempt retryed is 0, so an UnknownHostException stops at once
                    // without asking the handler. Only later attempts increment retryed and
                    // consult it.
                    if ((this.retryed > 0) && retryHandler.retryRequest(ioException, ++this.retryed,
                            this.context)) {
                        retry = true;
                    } else {
                        retry = false;
                    }
                } catch (Exception exception) {
                    // 作为生成环境下的策略，所有的异常都需要重试吗？
                    retry = retryHandler.retryRequest(new IOException(exception), ++this.retryed,
                            this.context);
                }

                // Fires after the handler's sleep, just before the next attempt.
                if (retry && (null != responseProvider)) {
                    responseProvider.onRetry();
                }

            } while (retry);
        } catch (Exception e) {
            // Catches exceptions thrown outside request(), such as from the retry handler or
            // onRetry, and rethrows them as IOException with a prefixed message.
            throw new IOException("(\u8bf7\u786e\u8ba4\u522b\u5728UI\u7ebf\u7a0b\u4e2d\u8c03\u7528 httpclient): "
                    + e.getMessage());
        }

        // Reached when the handler declines; run() treats the null as a failure.
        return null;
    }

    @Override
    public void run() {
        HttpResponse response = null;
        // Uses uptime rather than wall-clock time, so endTime minus beginTime gives elapsed
        // milliseconds.
        ctx.beginTime = android.os.SystemClock.uptimeMillis();
        if (null != responseProvider) {
            responseProvider.onStart();
        }

        // 请求前判断是否需要继续请求
        if (null == responseProvider || responseProvider.onPreRequest()) {
            try {
                // 执行请求（包含重试机制）
                response = requests();
                if (null == response) {
                    // Turns exhausted retries into an exception so the catch below reports
                    // onFailure with status 0.
                    throw new RuntimeException("response is null!");
                }
            } catch (Exception e) {
                if (responseProvider != null) {
                    // Skips the failure callback when the provider has already received a
                    // response. This prevents a late exception from producing a second outcome.
                    if (!isLoaded) {
                        responseProvider.onFailure(0, null, null, e);
                    }
                }
            }
        }
        ctx.endTime = SystemClock.uptimeMillis();
        if (null != responseProvider) {
            // Runs after success, after failure, and also when onPreRequest returned false.
            responseProvider.onComplete();
        }

        if (null != protocolStatusListener) {
            // The listener sees ctx only after endTime is set.
            protocolStatusListener.callbak(ctx);
        }
    }

    /**
     * 说是同步，实际上是直接去run而已。
     */
    void syncRun() {
        // Executes on the caller's thread and blocks until the callbacks have finished.
        run();
    }
}
