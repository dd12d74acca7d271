/*
 * The market server stand-in's plugin update endpoints,
 * serving the update folder the build prepares (plugin.updates in moposns-host.properties,
 * target/pgupd): releases of the app's plugin set as <version>.description (the JSON of the app's
 * plugin.description, from stubs/host/pgupd) and plugin APKs signed with the build's key as
 * <pluginId>/<version>/1.apk (stubs/plugins/* packed with into=pgupd).
 * /pgupd/update?appname=<package>&date=<yyyyMMdd> answers a release with the url of each plugin whose
 * APK the folder holds; /pgupd/apk/<pluginId>/<version>/1.apk serves that APK, by the byte range the
 * download engine asks for.
 */
package com.mellario.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginUpdateEndpoints {
    static final String UPDATE = "/pgupd/update";
    static final String APKS = "/pgupd/apk/";

    private PluginUpdateEndpoints() {
    }

    static File folder() {
        return new File(HostSignature.buildSettings().getProperty("plugin.updates"));
    }

    /** Serves the folder's APKs and offers its newest release. */
    static void register(MarketServer server) {
        int newest = 0;
        String[] names = folder().list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.description")) {
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.indexOf('.'))));
            } else if (new File(folder(), name).isDirectory()) {
                for (String version : new File(folder(), name).list()) {
                    if (new File(folder(), name + "/" + version + "/1.apk").isFile()) {
                        serveApk(server, name + "/" + version + "/1.apk");
                    }
                }
            }
        }
        if (newest > 0) {
            offer(server, newest);
        }
    }

    /** Makes /pgupd/update answer the folder's release of this version. */
    public static void offer(final MarketServer server, final int release) {
        server.handle(UPDATE, new MarketServer.Endpoint() {
            @Override
            public byte[] serve(HttpExchange exchange, byte[] body) throws Exception {
                String query = exchange.getRequestURI().getQuery();
                if (query == null || !query.contains("appname=")) {
                    return null;
                }
                File description = new File(folder(), release + ".description");
                JSONObject set = new JSONObject(new String(Files.readAllBytes(description.toPath()), "UTF-8"));
                for (String key : new String[] {"plugins", "bizApiPlugins"}) {
                    JSONArray plugins = set.optJSONArray(key);
                    for (int i = 0; plugins != null && i < plugins.length(); i++) {
                        JSONObject plugin = plugins.getJSONObject(i);
                        String apk = plugin.getString("pluginId") + "/" + plugin.getInt("version") + "/1.apk";
                        if (new File(folder(), apk).isFile()) {
                            plugin.put("url", server.url() + APKS + apk);
                        }
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                return set.toString().getBytes("UTF-8");
            }
        });
    }

    private static void serveApk(MarketServer server, final String apk) {
        server.handle(APKS + apk, new MarketServer.Endpoint() {
            @Override
            public byte[] serve(HttpExchange exchange, byte[] body) throws IOException {
                byte[] bytes = Files.readAllBytes(new File(folder(), apk).toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null || !range.startsWith("bytes=")) {
                    return bytes;
                }
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                int from = Integer.parseInt(bounds[0]);
                int to = bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
                return Arrays.copyOfRange(bytes, from, to + 1);
            }
        });
    }
}
