package com.mellario.android.httpclient;

import java.util.concurrent.Future;

/**
 * 请求句柄, 用于取消异步请求. 同步请求在返回前已执行完, 没有Future(null).
 */
public class RequestFuture {
    private final Future<?> future;

    public RequestFuture(Future<?> future) {
        this.future = future;
    }

    /**
     * 取消请求.
     * @param mayInterruptIfRunning 是否中断正在执行的请求(中断后不再回调onSuccess/onFailure)
     * @return 是否取消了; 同步请求或已完成的请求为false
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future != null && future.cancel(mayInterruptIfRunning);
    }
}
