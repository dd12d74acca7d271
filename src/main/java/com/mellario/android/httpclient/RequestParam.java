/*
 * Collects request parameters in insertion order and renders them either as a URL-encoded query
 * string or as a form body, both in UTF-8.
 */
package com.mellario.android.httpclient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数: GET时接在URL后(params2String), POST时作为表单(getEntity), UTF-8编码.
 */
public class RequestParam {
    private static final String ENCODING = "UTF-8";

    /**
     * A list rather than a map, so a key put twice is sent twice, in the order it was added.
     */
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    /**
     * Returns this so calls can chain: put("a","1").put("b","2") formats as "a=1&b=2".
     */
    public RequestParam put(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
        return this;
    }

    /** @return key1=value1&key2=value2, 已URL编码 */
    public String params2String() {
        return URLEncodedUtils.format(params, ENCODING);
    }

    /** @return application/x-www-form-urlencoded表单 */
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        return new UrlEncodedFormEntity(params, ENCODING);
    }
}
