/*
 * Turns a protocol line into the URL that a request is sent to.
 */
package com.mellario.android.httpclient.ext;

public interface IUrlGenerator {
   String toUrl(String line);
}
