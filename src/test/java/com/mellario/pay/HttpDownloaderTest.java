package com.mellario.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mellario.pay.app.PayApplication;
import com.mellario.payment.android.util.DataProcess;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pay host is reached through a loopback server set as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    private static final String APK_URL = "http://charge.paysdk.example/android/plugin/com.mellario.pay.billing_v2.apk";
    private final byte[] apk = "PK newer pay plugin".getBytes(StandardCharsets.UTF_8);
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String versionAnswer;
    private String reportType;
    private String reportBody;

    @Before
    public void startPayHost() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(apk);
        versionAnswer = "packageName=com.mellario.pay.billing&url=" + URLEncoder.encode(APK_URL, "utf-8")
                + "&size=" + apk.length + "&md5=" + String.format("%032X", new BigInteger(1, digest))
                + "&versionCode=2&signatures=3082";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/android/version/check.do", ex -> answer(ex, versionAnswer.getBytes("utf-8")));
        server.createContext("/android/plugin/", ex -> answer(ex, apk));
        server.createContext("/android/log/update/error.do", ex -> {
            reportType = ex.getRequestHeaders().getFirst("Content-type");
            reportBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(ex, new byte[0]);
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopPayHost() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void answer(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @Test
    public void checkUpdateThenDownloadFetchesTheNewerPlugin() throws Exception {
        HttpDownloader downloader = new HttpDownloader(context);
        UpdateInfo update = downloader.checkUpdate(context);

        assertEquals(2, update.getVersionCode());
        assertEquals(APK_URL, update.getUrl());
        String dir = context.getFilesDir().getAbsolutePath() + File.separator;
        downloader.download(context, update.getUrl(), dir, true, "com.mellario.pay.billing_v2.apk",
                update.getSize(), update.getMd5(), null);
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "com.mellario.pay.billing_v2.apk").toPath()));
    }

    @Test
    public void downloadRefusesWrongSizeThenWrongMd5() throws Exception {
        HttpDownloader downloader = new HttpDownloader(context);
        String dir = context.getFilesDir().getAbsolutePath() + File.separator;
        String md5 = downloader.checkUpdate(context).getMd5();
        int[] codes = new int[2];
        try {
            downloader.download(context, APK_URL, dir, false, "p_v2.apk", apk.length + 1, md5, null);
            fail();
        } catch (PayException e) {
            codes[0] = e.getErrorCode();
        }
        try {
            downloader.download(context, APK_URL, dir, false, "p_v2.apk", apk.length, "00" + md5.substring(2), null);
            fail();
        } catch (PayException e) {
            codes[1] = e.getErrorCode();
        }
        assertArrayEquals(new int[] {6, 7}, codes);
    }

    @Test
    public void incompleteVersionAnswerGivesNoUpdate() {
        versionAnswer = versionAnswer.replaceAll("&md5=[0-9A-F]*", "");
        assertNull(new HttpDownloader(context).checkUpdate(context));
    }

    @Test
    public void reportErrorPostsTheTextEncrypted() {
        new PayApplication().applicationOnCreat(context);
        new HttpDownloader(context).reportError("download failed: md5");

        assertEquals("application/x-www-form-skyencoded", reportType);
        assertEquals("download failed: md5", DataProcess.decryptText(reportBody));
    }
}
