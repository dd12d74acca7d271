package com.mellario.android.httpclient;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

public interface IHttpClient extends INettypeChangeListener {

	
	/**
	 * @Title: get
	 * @Description:发送get异步请求
	 * @param url
	 *            服务器地址
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture get(String url, RequestParam params,
			ResponseProvider resProc);

	/**
	 * @Title: get
	 * @Description:发送get异步请求
	 * @param url
	 *            服务器地址
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture get(String url,
			ResponseProvider resProc);

	/**
	 * @Title: get
	 * @Description:发送get异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture get(String TAG, String url,
			RequestParam params, ResponseProvider resProc);

	/**
	 * @Title: get
	 * @Description:发送get异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture get(String TAG, String url,
			ResponseProvider resProc);

	/**
	 * @Title: get
	 * @Description:发送get异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param resProc
	 *            请求返回的数据类型
	 * @param headers
	 *            自定义Header信息
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture get(String TAG, String url,
			Header[] headers, ResponseProvider resProc);

	/**
	 * @Title: get
	 * @Description:发送get异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param headers
	 *            自定义Header信息
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture get(String TAG, String url,
			Header[] headers, RequestParam params, ResponseProvider resProc);

	/**
	 * @Title: getBaseThreadPool
	 * @Description: 获得线程池
	 * @return ThreadPoolExecutor 使用的线程池
	 */
	public abstract ThreadPoolExecutor getBaseThreadPool();

	/**
	 * @Title: getHead
	 * @Description:发送Head异步请求。
	 * @param url
	 *            服务器地址
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture getHead(String url, RequestParam params,
			ResponseProvider resProc);

	/**
	 * @Title: getHead
	 * @Description:发送Head异步请求。
	 * @param url
	 *            服务器地址
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture getHead(String url,
			ResponseProvider resProc);

	/**
	 * @Title: getHead
	 * @Description:发送Head异步请求。
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture getHead(String TAG, String url,
			RequestParam params, ResponseProvider resProc);

	/**
	 * @Title: getHead
	 * @Description:发送Head异步请求。
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture getHead(String TAG, String url,
			ResponseProvider resProc);

	/**
	 * @Title: getHttpParams
	 * @Description: 获得当前的Params
	 * @return HttpParams 当前的Params
	 */
	public abstract HttpParams getHttpParams();

	/**
	 * @Title: post
	 * @Description:发送post异步请求
	 * @param url
	 *            服务器地址
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture post(String url, RequestParam params,
			ResponseProvider resProc);

	/**
	 * @Title: post
	 * @Description:发送post异步请求
	 * @param url
	 *            服务器地址
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture post(String url,
			ResponseProvider resProc);

	/**
	 * @Title: post
	 * @Description: 发送post异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param params
	 *            请求参数
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture post(String TAG, String url,
			RequestParam params, ResponseProvider resProc);

	/**
	 * @Title: post
	 * @Description: 发送post异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param entity
	 *            自定义HttpEntity
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture post(String TAG, String url,
			HttpEntity entity, ResponseProvider resProc);

	/**
	 * @Title: post
	 * @Description: 发送post异步请求
	 * @param TAG
	 *            请求标记
	 * @param url
	 *            服务器地址
	 * @param entity
	 *            自定义HttpEntity
	 * @param contentType
	 *            自定义数据传输类型text/xml 和 application/json
	 * @param resProc
	 *            请求返回的数据类型
	 * @return RequestFuture 自定义的异步请求句柄，用于暂停、取消、手段等
	 */
	public abstract RequestFuture post(String TAG, String url,
			HttpEntity entity, String contentType, ResponseProvider resProc);	
}
