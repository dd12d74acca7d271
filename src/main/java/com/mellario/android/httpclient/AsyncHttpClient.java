/*
 * Wraps an Apache DefaultHttpClient with a thread pool so that GET, HEAD and POST requests run
 * either on pool threads or on the caller's thread, depending on the response provider's isSync
 * flag. The constructor builds shared HttpParams (timeouts, buffer size, connection limits), a
 * thread-safe connection manager, interceptors that add gzip Accept-Encoding plus the client's own
 * header map and unwrap gzip bodies, and a retry handler. Every public request overload ends in
 * sendRequest, which wraps the request in MyHttpRunnable and, for asynchronous calls, records a
 * weak reference to its Future under the optional tag. All requests share one HttpContext, header
 * map and params object.
 */
package com.mellario.android.httpclient;

import com.mellario.android.httpclient.ext.IProtocolStatusListener;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class AsyncHttpClient implements IHttpClient {
    /**
     * Handed to every MyHttpRunnable when it is created; it stays null until
     * setProtocolStatusListener is called.
     */
    private IProtocolStatusListener protocolStatusListener;

    public static final int BUFFER_SIZE = 8192;

    public static final int CONNECTION_TIMEOUT = 10000;

    /** 最大状态等待的超时时间:30秒 */
    public static final int WAIT_TIMEOUT = 30000;

    /** 读取超时时间:15秒 */
    public static final int READ_TIMEOUT = 15000;

    public static final int MAX_CONNECTIONS = 50;

    public static final int MAX_ROUTE_CONNECTIONS = 30;

    /**
     * The same instance is given to the connection manager and the client, and onNetChange later
     * edits it in place.
     */
    private final HttpParams httpParams = new BasicHttpParams();

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    private static final String ENCODING_GZIP = "gzip";

    private final DefaultHttpClient httpClient;

    /**
     * A single context is shared by all requests, including concurrent ones; SyncBasicHttpContext
     * synchronizes access to its attributes.
     */
    private final HttpContext httpContext;

    /**
     * Maps a request tag to the Futures submitted under it. Weak references do not by themselves
     * keep finished Futures reachable.
     */
    private final Map<String, List<WeakReference<Future<?>>>> requests;

    /**
     * getBaseThreadPool replaces it if it has been shut down.
     */
    private ThreadPoolExecutor threadPool;

    /**
     * Thread count used whenever a pool is created; setMaxQueue changes it.
     */
    private int max = 15;

    /**
     * The request interceptor copies every entry onto every outgoing request, so changes apply to
     * requests sent later.
     */
    private final Map<String, String> headers;

    public AsyncHttpClient() {
        // A null map makes resetHttpParams a no-op, so only the defaults below apply.
        this(null);
    }

    /**
     * Creates new instance of AsyncHttpClient with default settings.
     */
    @Deprecated
    public AsyncHttpClient(Map<String, String> httpParams) {
        // 创建HttpParams实例
        this.httpParams.setParameter("Content-Type", "text/html; charset=UTF-8");
        this.httpParams.setParameter("Accept", "*/*");
        this.httpParams.setParameter("User-Agent", "Android");
        this.httpParams.setParameter("Accept-Language", "zh-CN");
        this.httpParams.setParameter("Connection", "Keep-Alive");
        this.httpParams.setParameter("Sky-Content-Version", Integer.toString(1));
        // This second Content-Type parameter replaces the text/html value set above. Like the
        // other entries here, it is stored as an HttpParams parameter, not added as a request
        // header.
        this.httpParams.setParameter("Content-Type", "application/octet-stream");
        this.httpParams.setParameter("Pragma", "no-cache");

        // 设置链接超时时间:
        // 参数1为HttpParams的实例
        // 参数2为链接超时时间 10000毫秒(10秒)
        HttpConnectionParams
                .setConnectionTimeout(this.httpParams, CONNECTION_TIMEOUT);

        // 设置读取超时时间
        // 参数1为HttpParams的实例
        // 参数2为读取超时时间 15000毫秒(15秒)
        HttpConnectionParams.setSoTimeout(this.httpParams, READ_TIMEOUT);
        // Caller entries are applied after the two timeouts, so they override those keys. The
        // settings after this line can in turn override caller entries that use the same parameter
        // names.
        resetHttpParams(httpParams);

        // 设置是否延迟发送数据,true为立即发送，不延迟
        HttpConnectionParams.setTcpNoDelay(this.httpParams, true);

        // 设置socket缓冲区大小
        // 参数1为HttpParams的实例
        // 参数2为Buffer大小
        HttpConnectionParams.setSocketBufferSize(this.httpParams, BUFFER_SIZE);

        // 设置等待超时时间
        // 参数1为HttpParams的实例
        // 参数2为等待时间
        ConnManagerParams.setTimeout(this.httpParams, WAIT_TIMEOUT);

        // 设置HttpClient最大连接数
        // 参数1为HttpParams的实例
        // 参数2为最大连接数 50
        ConnManagerParams.setMaxTotalConnections(this.httpParams,
                MAX_CONNECTIONS);

        // 设置每个HttpHost链接的最大连接数，这里为30
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
                MAX_ROUTE_CONNECTIONS);

        // Only this host on port 80 gets a route limit of 50; every other route is capped at 30,
        // and all routes together at 50.
        HttpHost host = new HttpHost("market.example", 80);

        // 该主机50个连接
        connPerRoute.setMaxForRoute(new HttpRoute(host), 50);

        ConnManagerParams.setMaxConnectionsPerRoute(this.httpParams,
                connPerRoute);

        // 初始化SchemeRegistry实例
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // 注册http与https协议服务
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // https uses the default SSL socket factory on port 443.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // 根据上面的参数和SchemeRegistry来初始化ThreadSafeClientConnManager
        // 也就是说他包含了所有的HttpParams参数和SchemeRegistry
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                this.httpParams, schemeRegistry);

        // Executors.newFixedThreadPool gives core = maximum = 15 threads with an unbounded queue,
        // so requests beyond 15 wait instead of being rejected.
        threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(max);

        // 创建自定义的解析请求列表
        requests = new ConcurrentHashMap<String, List<WeakReference<Future<?>>>>();

        // 设置header map和每个请求地址的上下文信息
        headers = new ConcurrentHashMap<String, String>(10);

        httpContext = new SyncBasicHttpContext(new BasicHttpContext());

        // 创建DefaultHttpClient实例
        this.httpClient = new DefaultHttpClient(manager, this.httpParams);

        // 添加HttpRequestInterceptor 拦截器，通过在最后的附加header实现gzip压缩
        this.httpClient
                .addRequestInterceptor(new HttpRequestInterceptor() {
                    @Override
                    public void process(final HttpRequest request,
                            final HttpContext context) {
                        // A caller-supplied Accept-Encoding is left alone; otherwise gzip is
                        // requested.
                        if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
                            request.addHeader(HEADER_ACCEPT_ENCODING,
                                    ENCODING_GZIP);
                        }

                        for (String header : headers.keySet()) {
                            // addHeader appends, so a name that is already on the request ends up
                            // twice rather than being replaced.
                            request.addHeader(header, headers.get(header));
                        }
                    }
                });

        // 添加 HttpResponseInterceptor， gzip解压 Response
        this.httpClient
                .addResponseInterceptor(new HttpResponseInterceptor() {
                    @Override
                    public void process(final HttpResponse response,
                            final HttpContext context) {
                        final HttpEntity entity = response.getEntity();
                        // Responses with no body, such as HEAD replies, are passed through
                        // unchanged.
                        if (entity == null) {
                            return;
                        }

                        final Header encoding = entity.getContentEncoding();

                        if (encoding != null) {
                            // Only the first gzip element matters; the entity is wrapped once and
                            // the loop stops.
                            for (HeaderElement element : encoding
                                    .getElements()) {
                                // gzip Response
                                if (element.getName().equalsIgnoreCase(
                                        ENCODING_GZIP)) {
                                    response.setEntity(new GzipEntity(entity));
                                    break;
                                }
                            }
                        }
                    }
                });

        this.httpClient.setHttpRequestRetryHandler(new RetryHandler(3, 1500));
    }

    public AsyncHttpClient addHeader(String key, String value) {
        // Replaces any earlier value for the key. ConcurrentHashMap throws NullPointerException on
        // a null key or value.
        headers.put(key, value);
        return this;
    }

    /**
     * 获取URL和参数结合的URI
     * 
     * @param url
     *            服务器地址
     * @param params
     *            参数
     * @return URI地址
     */
    private static String getStringUri(String url, RequestParam params) {
        String _url = url.replace(" ", "%20");
        if (params != null)
            if (!_url.contains("?")) {
                _url += ("?" + params.params2String());
            } else {
                _url += ("&" + params.params2String());
            }

        return _url;
    }

    /**
     * 获取params接口中的参数，获取HttpEntity参数， 将#RequestParam接口转化为#HttpEntity
     * 
     * @param param
     *            参数类型
     * @param resProc
     * @return HttpEntity
     */
    private HttpEntity params2Entity(RequestParam param,
            ResponseProvider resProc) {

        HttpEntity entity = null;
        try {
            // A null param yields a null entity, so the POST is sent without a body.
            if (param != null) {
                entity = param.getEntity();
            }

        } catch (Throwable t) {
            // Any failure from getEntity is turned into an unchecked exception that carries only
            // the message, not the original cause.
            throw new RuntimeException("params2Entity error:" + t.getMessage());
        }

        return entity;
    }

    @Override
    public RequestFuture get(String url, RequestParam params,
            ResponseProvider resProc) {
        return get(null, url, params, resProc);
    }

    @Override
    public RequestFuture get(String url, ResponseProvider responseHandler) {
        return get(null, url, responseHandler);
    }

    @Override
    public RequestFuture get(String TAG, String url, RequestParam params,
            ResponseProvider responseHandler) {
        return get(TAG, url, null, params, responseHandler);
    }

    @Override
    public RequestFuture get(String TAG, String url,
            ResponseProvider responseHandler) {
        return get(TAG, url, null, null, responseHandler);
    }

    @Override
    public RequestFuture get(String TAG, String url, Header[] headers,
            RequestParam params, ResponseProvider responseHandler) {
        // GET parameters travel in the query string, not in a body.
        HttpGet httpGet = new HttpGet(getStringUri(url, params));
        if (headers != null) {
            // setHeaders replaces any headers on this request; the interceptor's shared headers
            // are still added when it is sent.
            httpGet.setHeaders(headers);
        }
        return sendRequest(this.httpClient, this.httpContext, httpGet, null,
                responseHandler, TAG);
    }

    @Override
    public RequestFuture get(String TAG, String url, Header[] headers,
            ResponseProvider responseHandler) {
        return get(TAG, url, headers, null, responseHandler);
    }

    @Override
    public ThreadPoolExecutor getBaseThreadPool() {
        // The check is repeated inside the lock so that two threads finding the pool shut down
        // create only one replacement, sized by the current max.
        if (threadPool == null || threadPool.isShutdown()) {
            synchronized (this) {
                if (threadPool == null || threadPool.isShutdown()) {
                    threadPool = (ThreadPoolExecutor) Executors
                            .newFixedThreadPool(max);
                }
            }
        }
        return threadPool;
    }

    @Override
    public RequestFuture getHead(String url, RequestParam params,
            ResponseProvider resProc) {
        return getHead(null, url, params, resProc);
    }

    @Override
    public RequestFuture getHead(String url, ResponseProvider responseHandler) {
        return getHead(null, url, null, responseHandler);
    }

    @Override
    public RequestFuture getHead(String TAG, String url, RequestParam params,
            ResponseProvider responseHandler) {
        // HEAD has no per-request header overload; parameters go into the query string as for GET.
        HttpHead head = new HttpHead(getStringUri(url, params));
        return sendRequest(this.httpClient, this.httpContext, head, null,
                responseHandler, TAG);
    }

    @Override
    public RequestFuture getHead(String TAG, String url,
            ResponseProvider responseHandler) {
        return getHead(TAG, url, null, responseHandler);
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    @Override
    public HttpParams getHttpParams() {
        return this.httpParams;
    }

    @Override
    public void onNetChange(final boolean netAvaible, boolean mConnectivity) {
        // When no network is available nothing changes and the last settings stay in effect.
        if (netAvaible) {
            if (mConnectivity) {
                // 设置读取超时时间 15000毫秒(15秒)
                HttpConnectionParams.setSoTimeout(this.httpParams,
                        AsyncHttpClient.READ_TIMEOUT);

                // 设置连接超时时间
                HttpConnectionParams.setConnectionTimeout(this.httpParams,
                        AsyncHttpClient.CONNECTION_TIMEOUT);

                // Read timeout 15000 ms, connect timeout 10000 ms, socket buffer 4096*8 = 32768
                // bytes.
                HttpConnectionParams.setSocketBufferSize(this.httpParams, 4096 * 8);
            } else {
                // 设置读取超时时间 30000毫秒(30秒)
                HttpConnectionParams.setSoTimeout(this.httpParams,
                        AsyncHttpClient.WAIT_TIMEOUT);

                // 设置连接超时时间
                HttpConnectionParams.setConnectionTimeout(this.httpParams,
                        AsyncHttpClient.CONNECTION_TIMEOUT + 10000);

                // Read timeout 30000 ms, connect timeout 10000+10000 = 20000 ms, socket buffer
                // 512*8 = 4096 bytes.
                HttpConnectionParams.setSocketBufferSize(this.httpParams, 512 * 8);
            }
        }
    }

    @Override
    public RequestFuture post(String url, RequestParam params,
            ResponseProvider responseHandler) {
        return post(null, url, params, responseHandler);
    }

    @Override
    public RequestFuture post(String url, ResponseProvider responseHandler) {
        // Goes through the RequestParam overload with null params, which gives a null tag and no
        // body.
        return post(url, null, responseHandler);
    }

    @Override
    public RequestFuture post(String TAG, String url, RequestParam params,
            ResponseProvider responseHandler) {
        // POST parameters become the request body through params2Entity instead of being added to
        // the URL.
        return post(TAG, url, params2Entity(params, responseHandler),
                responseHandler);
    }

    @Override
    public RequestFuture post(String TAG, String url, HttpEntity entity,
            ResponseProvider responseHandler) {
        return post(TAG, url, entity, null, responseHandler);
    }

    @Override
    public RequestFuture post(String TAG, String url, HttpEntity entity,
            String contentType, ResponseProvider responseHandler) {
        return post(TAG, url, null, entity, contentType, responseHandler);
    }

    private RequestFuture post(String TAG, String url, Header[] headers,
            HttpEntity entity, String contentType,
            ResponseProvider responseHandler) {
        // Unlike GET and HEAD, the URL is used as given, without space escaping or appended
        // parameters.
        HttpEntityEnclosingRequestBase request = new HttpPost(url);

        request = setEntity(request, entity);
        if (headers != null) {
            request.setHeaders(headers);
        }

        return sendRequest(this.httpClient, this.httpContext, request,
                contentType, responseHandler, TAG);
    }

    public AsyncHttpClient removeHeader(String header) {
        headers.remove(header);
        return this;
    }

    private void resetHttpParams(Map<String, String> params) {
        // A null or empty map does nothing, and entries with a null key or value are skipped.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    this.httpParams.setParameter(entry.getKey(),
                            entry.getValue());
                }
            }
        }
    }

    /**
     * 创建异步请求，核心执行代码
     * 
     * @param client
     *            DefaultHttpClient
     * @param httpContext
     *            HttpContext
     * @param uriRequest
     *            HttpUriRequest
     * @param contentType
     *            请求的Content-Type
     * @param responseHandler
     *            ResponseProvider
     * @param tag
     *            请求标记
     * @return RequestFuture 自定义的请求句柄 用于暂停、取消、手段等
     */
    protected RequestFuture sendRequest(DefaultHttpClient client,
            HttpContext httpContext, HttpUriRequest uriRequest,
            String contentType, ResponseProvider responseHandler, String tag) {
        if (contentType != null) {
            // Added on top of any Content-Type the entity or headers already carry.
            uriRequest.addHeader("Content-Type", contentType);
        }

        // 新建一个Runnable
        Future<?> request;
        MyHttpRunnable myHttpRunnable = new MyHttpRunnable(client, httpContext,
                uriRequest, responseHandler, protocolStatusListener);

        RequestFuture handle;
        // 异步调用
        if (!responseHandler.isSync) {
            request = getBaseThreadPool().submit(myHttpRunnable);
            if (tag != null) {
                // Locking makes the get-then-put on the tag's LinkedList atomic, so two calls with
                // the same tag cannot lose an entry and the list is never changed by two threads
                // at once.
                synchronized (requests) {
                    List<WeakReference<Future<?>>> requestList = requests.get(tag);
                    if (requestList == null) {
                        requestList = new LinkedList<WeakReference<Future<?>>>();
                    }
                    requestList.add(new WeakReference<Future<?>>(request));
                    requests.put(tag, requestList);
                }
            }
            handle = new RequestFuture(request);
        } else {
            // Synchronous requests get a handle with no Future and are not recorded under their
            // tag. syncRun is called on the caller's thread after the handle is created.
            handle = new RequestFuture(null);
            myHttpRunnable.syncRun();
        }

        return handle;
    }

    public void setMaxQueue(int maxQueue) {
        // Values of zero or less, or equal to the current core size, are ignored.
        // getBaseThreadPool also ensures the pool exists before the field is used below.
        if (maxQueue > 0 && getBaseThreadPool().getCorePoolSize() != maxQueue) {
            this.max = maxQueue;
            // The maximum is raised first because ThreadPoolExecutor rejects a core size above the
            // maximum. For example, at 15/15, setMaxQueue(20) sets max 20 and then core 20;
            // setMaxQueue(5) keeps max 15 and sets core 5.
            threadPool.setMaximumPoolSize(Math.max(maxQueue, threadPool.getMaximumPoolSize()));
            threadPool.setCorePoolSize(maxQueue);
        }
    }

    private HttpEntityEnclosingRequestBase setEntity(
            HttpEntityEnclosingRequestBase request, HttpEntity entity) {
        // A null entity leaves the request without a body.
        if (entity != null) {
            request.setEntity(entity);
        }
        return request;
    }

    /**
     * 设置协议状态监听器
     * 
     * @param protocolStatusListener
     */
    public void setProtocolStatusListener(
            IProtocolStatusListener protocolStatusListener) {
        // Only requests sent after this call see the new listener, because each runnable receives
        // it when it is built.
        this.protocolStatusListener = protocolStatusListener;
    }

}
