/*
 * Lets an ini file on external storage override the server base URL. init calls the loader only
 * while enabled is true. loadExternalConfig reads the ip_domain property and, if it is present,
 * replaces UrlConfig.baseUrl, so it must run before any URLs are built.
 */
package com.mellario.moposns.common;

import com.mellario.android.toolkit.ESDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public final class CommonInitializer {

    public static boolean enabled = true;// 设置为true
    public static String appName = "skymp";
    // 上报给服务器的模拟器厂商名
    public static String emulatorHsman = appName;

    public static final void init() {
        if (enabled) {
            loadExternalConfig();
        }
    }

    // 从外部SD卡上的 _mopo.ini 读取 ip_domain 覆盖基础地址
    public static final void loadExternalConfig() {
        try {
            Properties p = new Properties();
            // A missing file or any read error is caught below and ignored, which leaves baseUrl
            // unchanged.
            FileInputStream in = new FileInputStream(new File(ESDUtils.getExtSDcardDirectory(), "_mopo.ini"));
            try {
                p.load(in);
            } finally {
                // Closing in finally releases the stream even when load throws.
                in.close();
            }
            String ipDomain;
            if ((ipDomain = p.getProperty("ip_domain", null)) != null) {
                UrlConfig.baseUrl = ipDomain;
            }
        } catch (Exception ex) {
        }
    }
}
