/*
 * Makes HTTP requests over HttpURLConnection, going through the mobile network's default proxy
 * when one is set, and uses them for an update check, file downloads and error reports.
 * openConnection2 opens the connection, keeps it in the shared connection field and returns its
 * input stream. fetchText, download and reportError each disconnect and clear that field in their
 * finally blocks, so one instance should not run two requests at once. checkUpdate parses a
 * key=value&key=value reply into an UpdateInfo. download chains openConnection2,
 * DownloadUtil.downloadFile and DownloadUtil.verifyFile.
 */
package com.mellario.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.mellario.pay.plugin.common.util.LocalDataDecrptyImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpDownloader {
    private static Logger log = Logger.forTag("[SkyPayHttpDownloader]");
    private Context context = null;
    /**
     * Set by openConnection2 and disconnected by whichever caller read its stream.
     */
    private HttpURLConnection connection = null;

    public HttpDownloader(Context context) {
        this.context = context;
    }

    /**
     * Returns an HTTP proxy only on an available mobile connection whose system default proxy host
     * is set; other networks get null and connect directly.
     */
    private Proxy getProxy() {
        // 判断是否为wap网络
        Proxy proxy = null;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();

            if (proxyHost != null) {
                InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
                proxy = new Proxy(Proxy.Type.HTTP, sa);
            }
        }

        return proxy;
    }

    private String getHost(String url) {
        String host = null;

        if (url == null) {
            return null;
        } else if (url.indexOf("http://") != -1) {
            host = url.substring("http://".length(),
                    url.indexOf("/", "http://".length()));
        } else {
            host = url.substring(0, url.indexOf("/"));
        }

        return host;
    }

    private String getPath(String url) {
        String path = null;

        if (url == null) {
            return null;
        } else if (url.indexOf("http://") != -1) {
            path = url.substring(url.indexOf("/", "http://".length()),
                    url.length());
        } else {
            path = url.substring(url.indexOf("/"), url.length());
        }

        return path;
    }

    /**
     * Returns null when there is no reply, when the tokens come in an odd count, or when any
     * required field is missing or not positive.
     */
    public UpdateInfo checkUpdate(Context context) {
        String url = "http://charge.paysdk.example/android/version/check.do?packageName="
                + PluginLoader.getPayPrefix();
        String reply = fetchText(context, url);

        if (reply == null) {
            return null;
        } else {
            // Splitting on both & and = flattens the reply into key, value, key, value; a raw
            // value that itself contains = or & shifts the pairing.
            String[] parts = reply.split("&|=");

            if (parts.length % 2 != 0) {
                return null;
            }

            Map<String, String> map = new HashMap<String, String>();

            for (int i = 0; i < parts.length; i += 2) {
                map.put(parts[i], parts[i + 1]);
            }

            UpdateInfo updateInfo = new UpdateInfo();
            updateInfo.setMd5(map.get("md5"));
            updateInfo.setPackageName(map.get("packageName"));
            updateInfo.setSignatures(map.get("signatures"));

            if (map.get("size") == null) {
                updateInfo.setSize(0);
            } else {
                // Long.parseLong throws on non-numeric text, and nothing here catches it.
                updateInfo.setSize(Long.parseLong(map.get("size")));
            }

            updateInfo.setUrl(map.get("url") == null ? null : URLDecoder.decode(map.get("url")));
            updateInfo.setVersionCode(PayUtils.parseIntSafe(map.get("versionCode")));

            if (updateInfo.getMd5() == null || updateInfo.getPackageName() == null
                    || updateInfo.getSignatures() == null
                    || updateInfo.getSize() <= 0 || updateInfo.getUrl() == null
                    || updateInfo.getVersionCode() <= 0) {
                return null;
            }

            return updateInfo;
        }
    }

    /**
     * Returns null on any IOException; otherwise the caller reads the stream and must disconnect
     * connection afterwards. For GET, data is appended as a query string. For POST, it is written
     * as a UTF-8 body after connect.
     */
    public InputStream openConnection2(String url, String contentType, String method,
            String data, int trade_timeout_seconds) {
        InputStream is = null;
        OutputStream os = null;

        try {
            Proxy proxy = getProxy();
            String host = null;

            // 经wap网关代理时，url改为代理地址，原主机名放入X-Online-Host
            if (proxy != null && proxy.toString().indexOf("10.0.0.172") != -1) {
                host = getHost(url);
                url = "http:/" + proxy.address().toString() + getPath(url);
            }

            URL urlc = null;

            if ("GET".equals(method) && data != null) {
                urlc = new URL(url + "?" + data);
            } else {
                urlc = new URL(url);
            }

            connection = (HttpURLConnection) urlc.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15 * 1000);

            // The read timeout is the caller's seconds plus 30, or 30 seconds when the value is 0
            // or negative, so 20 gives 50000 ms; connecting has a fixed 15 seconds.
            int timeout = trade_timeout_seconds > 0 ? (trade_timeout_seconds + 30) * 1000
                    : 30 * 1000;

            connection.setReadTimeout(timeout);

            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }

            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-type", contentType);

            if (proxy != null && host != null
                    && proxy.toString().indexOf("10.0.0.172") != -1) {
                connection.setRequestProperty("X-Online-Host", host);
            }

            connection.connect();

            if ("POST".equals(method)) {
                os = connection.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.flush();
            }

            is = connection.getInputStream();
        } catch (IOException e) {
            is = null;
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (Exception e1) {
            }

        } finally {
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (Exception e1) {
            }
        }

        return is;
    }

    /**
     * Joins the reply lines with their line breaks removed, reading in the platform default
     * charset. Returns an empty string when the connection fails, because openConnection2 then
     * gives null, and returns null only when reading throws.
     */
    public String fetchText(Context context, String url) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;

        try {
            InputStream is = openConnection2(url, "application/x-www-form-urlencoded",
                    "GET", null, 0);

            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return sb.toString();
    }

    /**
     * The seconds passed on are the size in KB divided by 5. For 1048576 bytes that is 1024 / 5 =
     * 204, which gives a read timeout of 234 seconds.
     */
    public void download(Context context, String url, String path,
            Boolean isInternal, String fileName, long size, String md5,
            Handler handler) throws PayException {
        PayException exception = null;

        try {
            InputStream in = openConnection2(url, "application/x-www-form-urlencoded",
                    "GET", null, (int) (size / 1024) / 5);

            if (in == null) {
                throw new PayException(3,
                        "下载文件失败：获取不到源数据，请稍后再试！");
            }

            DownloadUtil.downloadFile(context, path, isInternal, fileName, in,
                    size, handler);
            // PayException codes 5 to 7 from verifyFile pass through unchanged via the first
            // catch.
            DownloadUtil.verifyFile(path + fileName, size, md5);
        } catch (PayException e) {
            exception = e;
        } catch (Exception e) {
            // Any other exception becomes code 139999 carrying its message.
            exception = new PayException(139999,
                    "未知错误：" + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Posts the message, encrypted by LocalDataDecrptyImp.netEncrypt, as the request body; the
     * reply stream is never read, and every failure is swallowed.
     */
    public void reportError(String erro) {
        try {
            String url = "http://charge.paysdk.example/android/log/update/error.do";
            String data = new LocalDataDecrptyImp().netEncrypt(erro);
            openConnection2(url,
                    "application/x-www-form-skyencoded", "POST", data, 0);
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
