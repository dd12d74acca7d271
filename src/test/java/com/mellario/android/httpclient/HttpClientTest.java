/*
 * Tests the asynchronous HTTP client and the protocol stack against an in-process server.
 * "/status/N" answers with status N and no body. "/upload" decodes a codec request and replies
 * with a response whose respCode is the request body's length. Any other GET echoes the raw query,
 * and any other POST echoes its body. When the client sent exactly "gzip" as Accept-Encoding, the
 * reply is gzipped. Heard records one protocol callback and releases a latch; stack() wires a
 * fresh client and a URL generator that puts the server base in front of each line.
 */
package com.mellario.android.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellario.android.httpclient.ext.IProtocolResponseListener;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.android.httpclient.ext.IUrlGenerator;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.commons.codec.bean.CodecUtils;
import com.mellario.moposns.datapoint.upload.UploadDataPointRequest;
import com.mellario.moposns.datapoint.upload.UploadDataPointResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read by the test thread after a latch or a sync call returns.
     */
    private volatile String acceptEncoding;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The body is read before any branch, so every exchange drains its request.
                byte[] in = ex.getRequestBody().readAllBytes();
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/status/")) {
                    // substring(8) drops "/status/", so "/status/404" gives 404. A length of -1
                    // sends no body.
                    ex.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
                    ex.close();
                    return;
                }
                byte[] out = in;
                if (path.equals("/upload")) {
                    UploadDataPointRequest request = CodecUtils.decode(in, UploadDataPointRequest.class);
                    UploadDataPointResponse response = new UploadDataPointResponse();
                    // The request carries a 3-byte body, so respCode 3 shows that the body came
                    // through decoding intact.
                    response.setRespCode(request.getBody().length);
                    out = CodecUtils.encode(response);
                } else if ("GET".equals(ex.getRequestMethod())) {
                    // The raw query is echoed still percent-encoded, so the test sees exactly what
                    // the client put on the wire.
                    out = ex.getRequestURI().getRawQuery().getBytes("UTF-8");
                }
                acceptEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
                // Only an exact "gzip" header value switches compression on.
                if ("gzip".equals(acceptEncoding)) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(out);
                    gzip.close();
                    out = zipped.toByteArray();
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // The length is taken after compression, so it matches the bytes actually written.
                ex.sendResponseHeaders(200, out.length);
                OutputStream body = ex.getResponseBody();
                body.write(out);
                body.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records what a protocol listener heard. */
    static class Heard implements IProtocolResponseListener<String, UploadDataPointResponse> {
        /**
         * Set to one count, so either callback releases a waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String user;
        UploadDataPointResponse response;
        /**
         * Stays -1 unless onFail runs.
         */
        int failCode = -1;
        Throwable failure;

        @Override
        public void onSuccess(String userObject, UploadDataPointResponse resp) {
            user = userObject;
            response = resp;
            done.countDown();
        }

        @Override
        public void onFail(String userObject, int statusCode, Throwable throwable) {
            user = userObject;
            failCode = statusCode;
            failure = throwable;
            done.countDown();
        }
    }

    private IProtocolStack stack() {
        ProtocolStackImpl stack = new ProtocolStackImpl();
        // Each stack gets its own client, so the tests share no connection state.
        stack.setHttpClient(new AsyncHttpClient());
        stack.setUrlGenerator(new IUrlGenerator() {
            @Override
            public String toUrl(String line) {
                // The line is appended as it is: "/upload" becomes base + "/upload".
                return base + line;
            }
        });
        return stack;
    }

    @Test
    public void protocolStackPostsPacketAndDecodesResponseTypeAsyncAndSync() throws Exception {
        UploadDataPointRequest request = new UploadDataPointRequest();
        request.setSessionId("s");
        request.setBody(new byte[] {5, 6, 7});
        IProtocolStack stack = stack();

        Heard async = new Heard();
        stack.sendRequest("/upload", request, 1, "async", async);
        // The asynchronous call returns at once, so the test waits up to 10 s for the callback.
        assertTrue(async.done.await(10, TimeUnit.SECONDS));
        assertEquals("async", async.user);
        assertEquals(3, async.response.getRespCode());

        Heard sync = new Heard();
        // With the trailing true, the callback has already run when sendRequest returns, so the
        // latch count is 0 without waiting.
        stack.sendRequest("/upload", request, 1, "sync", sync, true);
        assertEquals(0, sync.done.getCount());
        assertEquals(3, sync.response.getRespCode());
        // The decoded response's data field holds the same bytes that re-encoding the response
        // produces.
        assertArrayEquals(sync.response.data, CodecUtils.encode(sync.response));
    }

    @Test
    public void protocolStackReportsHttpErrorsAndEmptyBodiesAsFailures() {
        UploadDataPointRequest request = new UploadDataPointRequest();
        Heard notFound = new Heard();
        stack().sendRequest("/status/404", request, 1, "u", notFound, true);
        // A 404 reaches onFail with the HTTP status and an HttpResponseException.
        assertEquals(404, notFound.failCode);
        assertTrue(notFound.failure instanceof HttpResponseException);

        Heard empty = new Heard();
        stack().sendRequest("/status/204", request, 1, "u", empty, true);
        // A 204 with no body is a failure with status 0, and the user object is still handed back.
        assertEquals(0, empty.failCode);
        assertEquals("u", empty.user);
    }

    @Test
    public void readTimeoutOfGetIsRetried() {
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet(base));
        // A GET request in the context, a read timeout and execution count 1 together are judged
        // retryable.
        assertTrue(new RetryHandler(3, 0).retryRequest(new SocketTimeoutException("Read timed out"), 1, context));
    }

    @Test
    public void maxQueueGrowsThePool() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxQueue(20);
        // A queue size of 20 raises the core pool size to 20 as well.
        assertEquals(20, client.getBaseThreadPool().getCorePoolSize());
    }

    @Test
    public void getTextAndPostBytesWithGzip() throws Exception {
        IHttpClient client = new AsyncHttpClient();
        final CountDownLatch done = new CountDownLatch(1);
        // One slot is shared with the callback thread; the latch orders the write before the read.
        final Object[] text = new Object[1];
        client.get(base + "/echo", new RequestParam().put("q", "a b").put("n", "名"),
                new TextResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, Object content, Header... headers) {
                        text[0] = content;
                        done.countDown();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable e) {
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The space becomes "+", and the character is percent-encoded from its three UTF-8 bytes.
        // The parameters keep the order in which they were put.
        assertEquals("q=a+b&n=%E5%90%8D", text[0]);
        // The client asked for gzip and the listener still got plain text, so the reply was
        // decompressed before delivery.
        assertEquals("gzip", acceptEncoding);

        final Object[] bytes = new Object[1];
        client.post(base + "/echo", new RequestParam().put("k", "v"), new ByteResponseListener() {
            @Override
            public void onSuccess(int statusCode, Object content, Header... headers) {
                bytes[0] = content;
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
            }
        }.setSyncMode(true));
        // Sync mode makes post return after onSuccess, so bytes[0] is read without a latch. The
        // POST echo is the form-encoded body "k=v".
        assertArrayEquals("k=v".getBytes("UTF-8"), (byte[]) bytes[0]);
    }
}
