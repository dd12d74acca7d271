/*
 * Converts the response body to a UTF-8 String and passes it to the Object-typed onSuccess; a null
 * body becomes an empty string.
 */
package com.mellario.android.httpclient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * @Description: 用来将byte[]转换为String的. <br>
 */
public abstract class TextResponseListener extends ResponseProvider {

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        try {// 将body转成string。
            onSuccess(statusCode,
                    body == null ? "" : new String(body, "UTF-8"), headers);
        } catch (UnsupportedEncodingException e) {
            // A failed decode reaches onFailure with status 0 and no content.
            onFailure(0, headers, null, e); // 处理异常的函数
        }
    }

}
