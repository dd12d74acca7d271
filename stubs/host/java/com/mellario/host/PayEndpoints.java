/*
 * Stands in for the pay host (the pay server, which can't be had), served by the market server
 * stand-in; the SDK's fixed pay host reaches it through the JVM's http.proxyHost/http.proxyPort.
 * /android/version/check.do answers with the newest pay plugin APK of the asked prefix among those
 * it offers (the build's assets, and any a run or test publishes): its download URL on the asked
 * host, real size, MD5, version (from the name, as the SDK reads it) and signing certificate; it
 * then serves that URL. /android/log/update/error.do decrypts each report with the SDK's cipher
 * (the natives PayApplication loads) and keeps it.
 */
package com.mellario.host;

import com.mellario.payment.android.util.DataProcess;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class PayEndpoints {
    private final List<File> plugins = new CopyOnWriteArrayList<File>();
    /** Each error report, decrypted. */
    public final List<String> errors = new CopyOnWriteArrayList<String>();

    private PayEndpoints() {
    }

    static void register(final MarketServer server) {
        final PayEndpoints pay = server.keep(new PayEndpoints());
        File[] assets = new File(HostSignature.buildSettings().getProperty("plugins.dir"), "../assets").listFiles();
        for (int i = 0; assets != null && i < assets.length; i++) {
            pay.publish(assets[i]);
        }
        server.handle("/android/version/check.do", (exchange, body) -> pay.check(server, exchange));
        server.handle("/android/log/update/error.do", (exchange, body) -> {
            if (!"application/x-www-form-skyencoded".equals(exchange.getRequestHeaders().getFirst("Content-type"))) {
                return null;
            }
            pay.errors.add(DataProcess.decryptText(new String(body, "UTF-8")));
            return new byte[0];
        });
    }

    /** The pay host part of this server. */
    public static PayEndpoints of(MarketServer server) {
        return server.part(PayEndpoints.class);
    }

    /** Offers a pay plugin APK (named <prefix>_v<N>.apk) from now on. */
    public void publish(File apk) {
        if (apk.isFile() && apk.getName().startsWith("com.mellario.pay") && apk.getName().endsWith(".apk")) {
            plugins.add(apk);
        }
    }

    private static int version(String name) {
        return Integer.parseInt(name.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "")
                .replaceAll("\\.", ""));
    }

    private byte[] check(MarketServer server, HttpExchange exchange) throws Exception {
        String prefix = null;
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("packageName=")) {
                prefix = URLDecoder.decode(pair.substring("packageName=".length()), "UTF-8") + "_";
            }
        }
        File newest = null;
        for (File apk : plugins) {
            if (prefix != null && apk.getName().startsWith(prefix)
                    && (newest == null || version(apk.getName()) > version(newest.getName()))) {
                newest = apk;
            }
        }
        if (newest == null) {
            return null;
        }
        final byte[] bytes = Files.readAllBytes(newest.toPath());
        String path = "/android/plugin/" + newest.getName();
        server.handle(path, (download, body) -> bytes);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        return ("packageName=" + prefix.substring(0, prefix.length() - 1) + "&url=" + URLEncoder.encode(url, "UTF-8")
                + "&size=" + bytes.length + "&md5=" + md5 + "&versionCode=" + version(newest.getName())
                + "&signatures=" + signature(newest)).getBytes("UTF-8");
    }

    /** The APK's signing certificate in hex, as android.content.pm.Signature writes it. */
    private static String signature(File apk) throws Exception {
        try (JarFile jar = new JarFile(apk)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();
            CodeSigner[] signers = manifest.getCodeSigners();
            byte[] cert = signers[0].getSignerCertPath().getCertificates().get(0).getEncoded();
            return String.format("%0" + cert.length * 2 + "x", new BigInteger(1, cert));
        }
    }
}
