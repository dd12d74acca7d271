/*
 * Callback that receives a StatusContext holding a request's URL, status, size and timing.
 */
package com.mellario.android.httpclient.ext;

public interface IProtocolStatusListener {
   void callbak(StatusContext ctx);
}
