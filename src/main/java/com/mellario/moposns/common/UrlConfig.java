/*
 * Builds the full request URL for a command path. toUrl checks, in order: a fixed debug host for
 * two paths when Constants.DEBUG is set, baseUrl alone for an empty command, an override keyed by
 * the whole command, an override keyed by the first non-empty path segment, and finally baseUrl.
 * Every non-empty command is appended to the host it chooses. baseUrl and urlOverrides are static,
 * so every instance shares them.
 */
package com.mellario.moposns.common;

import android.text.TextUtils;
import android.util.Log;

import com.mellario.android.httpclient.ext.IUrlGenerator;
import com.mellario.plugin.api.util.Constants;

import java.util.HashMap;
import java.util.Map;

public class UrlConfig implements IUrlGenerator {

     /**
      * This is chosen from CommonInitializer.enabled when the class loads; loadExternalConfig may
      * replace it later.
      */
     public static String baseUrl = CommonInitializer.enabled ? "http://market.example:8888" : "http://203.0.113.10:9988";

    // 动态配置的域名
    public static final Map<String, String> urlOverrides = new HashMap<String, String>();

    @Override
    public String toUrl(String cmd) {
        if (Constants.DEBUG) {
            // 调试中
            if ("/snspush/getpush".equals(cmd) || "/snsnotice/getmessage".equals(cmd)) {
                // 获取通知消息,私信,@消息,回复消息
                return "http://203.0.113.10:9988" + cmd;
            }
        }
        if (TextUtils.isEmpty(cmd)) {
            Log.d("UrlGenerator", "cmd is empty");
            return baseUrl;
        }

        if (urlOverrides.size() != 0) {
            // The exact command key is checked first, so an override for the full path wins over
            // one for its first segment.
            String overrideUrl = urlOverrides.get(cmd);
            if (overrideUrl != null) {
                Log.d("DEBUG", "request 1:" + overrideUrl + cmd);
                return overrideUrl + cmd;
            }
        }

        // For "/sns/list", split gives ["", "sns", "list"]: the empty first element is skipped,
        // only "sns" is looked up, and the break stops any later segment from being tried.
        String[] arr = cmd.split("/");
        if (urlOverrides.size() != 0) {
            if (arr != null && arr.length > 0) {
                // 只按第一个非空路径段查找
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] != null && !TextUtils.isEmpty(arr[i].trim())) {
                        String overrideUrl = urlOverrides.get(arr[i]);
                        if (overrideUrl != null) {
                            Log.d("DEBUG", "request 2:" + overrideUrl + cmd);
                            return overrideUrl + cmd;
                        }
                        break;
                    }
                }
            }
        }
        Log.d("DEBUG", "request 3:" + baseUrl + cmd);
        return baseUrl + cmd;
    }
}
