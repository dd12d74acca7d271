/*
 * Stand-in for the market server (and, through a proxy setting, the pay host), which can't be had.
 * It listens on 127.0.0.1 on a free port and serves each path with the endpoint a part registered
 * for it; TLV endpoints read and write the app's own packets with the project's codec. Runs and
 * tests point the app at it through ip_domain in <external storage>/_mopo.ini (writeIni).
 */
package com.mellario.host;

import com.mellario.commons.codec.bean.CodecUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarketServer {
    /** Answers one request: the reply body, or null for 404. */
    public interface Endpoint {
        byte[] serve(HttpExchange exchange, byte[] body) throws Exception;
    }

    /** A TLV endpoint: the request packet in, the response bean out. */
    public interface Packets<Q> {
        Object answer(Q request) throws Exception;
    }

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
    /** What each part keeps between requests, by the part's class. */
    private final Map<Class<?>, Object> parts = new ConcurrentHashMap<Class<?>, Object>();
    /** Each request served, as "METHOD path". */
    public final List<String> served = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    public MarketServer() {
        DomainConfigEndpoints.register(this);
        PayEndpoints.register(this);
        LogEndpoints.register(this);
        PluginUpdateEndpoints.register(this);
        PushEndpoints.register(this);
    }

    <T> T keep(T part) {
        parts.put(part.getClass(), part);
        return part;
    }

    <T> T part(Class<T> type) {
        return type.cast(parts.get(type));
    }

    public void handle(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public <Q> void handleTlv(String path, final Class<Q> requestType, final Packets<Q> packets) {
        handle(path, new Endpoint() {
            @Override
            public byte[] serve(HttpExchange exchange, byte[] body) throws Exception {
                return CodecUtils.encode(packets.answer(CodecUtils.decode(body, requestType)));
            }
        });
    }

    public MarketServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                served.add(exchange.getRequestMethod() + " " + path);
                byte[] reply = null;
                try {
                    Endpoint endpoint = endpoints.get(path);
                    if (endpoint != null) {
                        reply = endpoint.serve(exchange, readAll(exchange.getRequestBody()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
                if (reply != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the app at this server through the setting it reads at start. */
    public void writeIni(File externalStorage) throws IOException {
        externalStorage.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(externalStorage, "_mopo.ini"));
        out.write(("ip_domain=" + url() + "\n").getBytes("UTF-8"));
        out.close();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
