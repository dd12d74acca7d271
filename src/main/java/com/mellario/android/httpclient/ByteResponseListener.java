package com.mellario.android.httpclient;

import org.apache.http.HttpResponse;

/**
 * Used to intercept and handle the responses from requests made using
 * {@link AsyncHttpClient}, with raw binary data as a response
 */
public abstract class ByteResponseListener extends ResponseProvider {

    private String[] mAllowedContentTypes = new String[] { "image/jpeg",
            "image/png", "application/octet-stream" };

    public ByteResponseListener() {
        super();
    }

    public ByteResponseListener(String[] allowedContentTypes) {
        this();
        mAllowedContentTypes = allowedContentTypes;
    }

    /**
     * Returns allowed content types of response, by default "image/jpeg",
     * "image/png" and "application/octet-stream"
     * 
     * @return Content types in strings
     */
    public String[] getAllowedContentTypes() {
        return this.mAllowedContentTypes;
    }

    /**
     * @param priority
     *            优先级
     */
    public ByteResponseListener(int priority) {
        this.priority = priority;
    }

    @Override
    public byte[] handlerResponse(HttpResponse response) throws java.io.IOException {
        return super.handlerResponse(response);
    }
}
