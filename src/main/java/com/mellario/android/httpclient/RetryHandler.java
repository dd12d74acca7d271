/*
 * Decides after each failed attempt whether to retry. Checks run in order: too many attempts
 * stops, a blacklisted exception that is not also whitelisted (as a SocketTimeoutException is an
 * InterruptedIOException) stops, a whitelisted exception retries. Any other exception keeps
 * the initial true, whether or not the request was sent. A passing decision is then vetoed when
 * the current request is missing or uses POST. A retry sleeps a fixed delay on the calling thread
 * before returning. Both exception lists are static sets, filled once and shared by every
 * instance.
 */
package com.mellario.android.httpclient;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {

    private static final String TAG = "RetryHandler";

    /**
     * Matched with isInstance, so subclasses of a listed class also match.
     */
    private static HashSet<Class<?>> exceptionWhitelist = new HashSet<Class<?>>();
    private static HashSet<Class<?>> exceptionBlacklist = new HashSet<Class<?>>();

    private final int maxRetries;
    private final int retrySleepTimeMS;

    static {
        // Retry if the server dropped connection on us
        exceptionWhitelist.add(NoHttpResponseException.class);
        // retry-this, since it may happens sometimes, maybe a http bug.
        exceptionWhitelist.add(UnknownHostException.class);
        // 这个异常可能是网络切换引起的,需要重试 (java.net.SocketException: recvfrom failed:
        // ENETUNREACH (Network is unreachable))
        exceptionWhitelist.add(SocketException.class);
        // 这个异常一般是网络连接不好,断开了需要重试
        exceptionWhitelist.add(java.net.SocketTimeoutException.class);

        // Never retry timeouts
        exceptionBlacklist.add(InterruptedIOException.class);
        // Never retry on SSL handshake failures (Throwable javax.net.ssl.SSLHandshakeException )
        exceptionBlacklist.add(SSLException.class);
    }

    public RetryHandler(int maxRetries, int retrySleepTimeMS) {
        super();
        this.maxRetries = maxRetries;
        this.retrySleepTimeMS = retrySleepTimeMS;
    }

    /**
     * Matches subclasses too. For example, SSLHandshakeException matches the SSLException entry.
     */
    protected boolean isInList(HashSet<Class<?>> list, Throwable error) {
        for (Class<?> listed : list) {
            if (listed.isInstance(error))
                return true;
        }
        return false;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        boolean retry = true;

        Boolean sentAttribute = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        // A missing attribute counts as not sent.
        boolean sent = (sentAttribute != null && sentAttribute.booleanValue());

        // With maxRetries 3, counts 1 to 3 may retry and count 4 stops.
        if (executionCount > this.maxRetries) {
            // Do not retry if over max retry count
            retry = false;
            Log.d(TAG, "\u8d85\u8fc7\u8bbe\u7f6e\u7684\u6b21\u6570[" + maxRetries + "],\u4e0d\u518d\u91cd\u8bd5!");
        } else if (isInList(exceptionBlacklist, exception) && !isInList(exceptionWhitelist, exception)) {
            // Timeout
            retry = false;
            Log.d(TAG, "\u9ed1\u540d\u5355\u5217\u8868\u4e2d\u7684,\u4e0d\u518d\u91cd\u8bd5!" + exception);
        } else if (isInList(exceptionWhitelist, exception)) {
            retry = true;
            Log.d(TAG, "\u767d\u540d\u5355\u5217\u8868\u4e2d\u7684,\u91cd\u8bd5!" + exception.getMessage());
        } else if (!sent) {
            // Retry if the request has not been sent fully or
            // if it's OK to retry methods that have been sent
            retry = true;
            // This branch only adds a log line, because retry already starts as true.
            Log.d(TAG, "\u8bf7\u6c42\u672a\u5230\u8fbe,\u91cd\u8bd5!");
        }

        if (retry) {
            HttpUriRequest currentReq = (HttpUriRequest) context
                    .getAttribute(ExecutionContext.HTTP_REQUEST);
            if (currentReq == null) {
                // Without the current request in the context, the handler never retries.
                return false;
            }

            // POST is never retried, even for whitelisted exceptions. The comparison is
            // case-sensitive.
            if (!(currentReq.getMethod().equals("POST"))) { // 只有非POST请求才重试
                retry = true;
            } else {
                retry = false;
            }
        }

        if (retry) {
            // Blocks the calling thread for the delay. SystemClock.sleep does not end early on
            // interrupt.
            SystemClock.sleep(retrySleepTimeMS);
        } else {
            exception.printStackTrace();
        }

        return retry;
    }

}
