/*
 * Callback that reports network availability changes; AsyncHttpClient receives it via IHttpClient.
 */
package com.mellario.android.httpclient;

public interface INettypeChangeListener {
    void onNetChange(final boolean hasNet, boolean mConnectivity);
}
