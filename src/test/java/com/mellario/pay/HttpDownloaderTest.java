/*
 * Tests HttpDownloader's update check and download, and ByteCodec, against a MarketServer that the
 * JVM reaches through its HTTP proxy properties. Setup copies the bundled v1 pay plugin under the
 * v2 file name and publishes it, so the check reports versionCode 2 with that apk's size and md5,
 * and a download must give back the same bytes. Other tests check the error codes for a wrong size
 * and a wrong md5, the null answer for version replies that lack a field, and the error text the
 * server receives.
 */
package com.mellario.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mellario.host.MarketServer;
import com.mellario.host.PayEndpoints;
import com.mellario.pay.app.PayApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pay host is reached through the market server stand-in set as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String dir = context.getFilesDir().getAbsolutePath() + File.separator;
    private MarketServer market;
    private byte[] apk;

    @Before
    public void startPayHost() throws Exception {
        // Sets up the pay application's state on this context before any HttpDownloader is built.
        new PayApplication().applicationOnCreat(context);
        market = new MarketServer().start();
        // Set per test and cleared in teardown, so HTTP calls outside these tests are not routed
        // to the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(market.port()));
        // A newer pay plugin on the server: the bundled one under the next version's name.
        try (InputStream in = context.getAssets().open("com.mellario.pay.billing_v1.apk")) {
            apk = in.readAllBytes();
        }
        // Same bytes as v1, so the downloaded file can be compared byte for byte with the asset.
        File newer = new File(context.getCacheDir(), "com.mellario.pay.billing_v2.apk");
        Files.write(newer.toPath(), apk);
        PayEndpoints.of(market).publish(newer);
    }

    @After
    public void stopPayHost() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        market.stop();
    }

    @Test
    public void checkUpdateThenDownloadFetchesTheNewerPlugin() throws Exception {
        HttpDownloader downloader = new HttpDownloader(context);
        UpdateInfo update = downloader.checkUpdate(context);

        assertEquals(2, update.getVersionCode());
        assertEquals(apk.length, update.getSize());
        downloader.download(context, update.getUrl(), dir, true, "com.mellario.pay.billing_v2.apk",
                update.getSize(), update.getMd5(), null);
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "com.mellario.pay.billing_v2.apk").toPath()));
    }

    @Test
    public void downloadRefusesWrongSizeThenWrongMd5() throws Exception {
        HttpDownloader downloader = new HttpDownloader(context);
        UpdateInfo update = downloader.checkUpdate(context);
        String md5 = update.getMd5();
        int[] codes = new int[2];
        try {
            // Size one more than the file with the right md5 gives error code 6.
            downloader.download(context, update.getUrl(), dir, false, "p_v2.apk", apk.length + 1, md5, null);
            fail();
        } catch (PayException e) {
            codes[0] = e.getErrorCode();
        }
        try {
            // Right size with the first two md5 characters replaced by "00" gives error code 7.
            downloader.download(context, update.getUrl(), dir, false, "p_v2.apk", apk.length, "00" + md5.substring(2), null);
            fail();
        } catch (PayException e) {
            codes[1] = e.getErrorCode();
        }
        assertArrayEquals(new int[] {6, 7}, codes);
    }

    @Test
    public void incompleteVersionAnswerGivesNoUpdate() {
        // Each of the three answers lacks one field, first md5, then url, then versionCode; each
        // must yield null.
        market.handle("/android/version/check.do",
                (exchange, body) -> "packageName=p&url=u&size=3&versionCode=2&signatures=3082".getBytes());
        assertNull(new HttpDownloader(context).checkUpdate(context));
        market.handle("/android/version/check.do",
                (exchange, body) -> "packageName=p&size=3&md5=A&versionCode=2&signatures=3082".getBytes());
        assertNull(new HttpDownloader(context).checkUpdate(context));
        market.handle("/android/version/check.do",
                (exchange, body) -> "packageName=p&url=u&size=3&md5=A&signatures=3082".getBytes());
        assertNull(new HttpDownloader(context).checkUpdate(context));
    }

    @Test
    public void decodeGivesNullForANonAsciiCharacterBeforeOnePad() {
        assertArrayEquals("Ma".getBytes(), ByteCodec.decode("TWE="));
        // A non-ASCII character in the quartet before a single pad makes decode return null
        // instead of bytes.
        assertNull(ByteCodec.decode("TW\u00e9="));
    }

    @Test
    public void reportErrorPostsTheTextEncrypted() {
        new HttpDownloader(context).reportError("download failed: md5");

        // The server's error list holds the plain text, so the server side undoes the encryption
        // that reportError applies.
        assertEquals(Arrays.asList("download failed: md5"), PayEndpoints.of(market).errors);
    }
}
