/*
 * Tests the download manager against an in-process HTTP server. The server serves seeded random
 * bodies from a path map, answers a "bytes=from-to" Range header with 206, and can end one ranged
 * answer early. Download threads post (what, obj) messages to a handler on the main looper. await
 * idles that looper until the entity reports code 2 or 3 and no HttpThread is still alive. setUp
 * starts the server before it creates DownloadImpl and registers the handler; tearDown undoes the
 * same steps in reverse order.
 */
package com.mellario.android.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadImplTest {
    /**
     * Request path to body. Server threads read it while the test thread writes it, so it is a
     * concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /**
     * Counts every exchange, including size probes and 404s. finishedDownloadIsNotFetchedAgain
     * uses it to show that a second start sends nothing.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** bytes the next ranged answer sends before the server drops the connection (-1: all) */
    private final AtomicInteger cutAfter = new AtomicInteger(-1);
    /**
     * Holds "path range" entries in arrival order, one for each ranged request. It is synchronized
     * because server threads append while the test reads.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only used on the main looper's thread, by handleMessage and await, so a plain list is
     * enough.
     */
    private final List<Object[]> messages = new ArrayList<Object[]>();
    private HttpServer server;
    private DownloadImpl downloads;
    private Context context;

    /**
     * Messages posted from download threads reach handleMessage only when the test idles the main
     * looper.
     */
    private final Handler handler = new Handler(getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(new Object[] {msg.what, msg.obj});
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                requests.incrementAndGet();
                try {
                    // Only the path is looked up, without any query. An unknown path gets 404 with
                    // length -1, meaning no body.
                    byte[] body = files.get(ex.getRequestURI().getPath());
                    if (body == null) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    String range = ex.getRequestHeaders().getFirst("Range");
                    int from = 0;
                    int to = body.length - 1;
                    if (range != null) {
                        ranges.add(ex.getRequestURI().getPath() + " " + range);
                        // Only the closed "bytes=from-to" form is parsed. For example,
                        // "bytes=250000-599999" gives from 250000 and to 599999, which is 350000
                        // bytes.
                        String[] r = range.substring("bytes=".length()).split("-");
                        from = Integer.parseInt(r[0]);
                        to = Integer.parseInt(r[1]);
                    }
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    // The declared length is the full range even when the body is cut. A cut
                    // answer therefore closes with fewer bytes than announced, and the client sees
                    // a short body.
                    ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                    // getAndSet(-1) makes a cut apply to exactly one ranged answer. Unranged
                    // answers leave it untouched, so a size probe cannot use it up.
                    int cut = range == null ? -1 : cutAfter.getAndSet(-1);
                    ex.getResponseBody().write(body, from, cut >= 0 ? cut : to - from + 1);
                } catch (IOException ignore) {
                    // the size probe hangs up after the headers
                } finally {
                    // Closing in finally also covers the 404 early return and a write that fails.
                    ex.close();
                }
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        downloads = new DownloadImpl(context);
        // Registration is a static call, so tearDown must unregister this test's handler.
        DownloadImpl.regeditDownloadHandler(handler);
    }

    @After
    public void tearDown() {
        DownloadImpl.unregeditDownloadHandler(handler);
        // Destroy runs before the server stops, so the manager's threads end while the server is
        // still answering.
        downloads.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String serve(String path, int size) {
        // The seed is the size, so the same size always yields the same bytes. The expected
        // content is kept in files for assertServed.
        byte[] body = new byte[size];
        new Random(size).nextBytes(body);
        files.put(path, body);
        return url(path);
    }

    /** The task's pool ends (destroy) once its last task has reported: a new start must wait for it. */
    private static boolean poolThreadAlive() {
        // Matches by thread type across the whole process. A leftover HttpThread from a finished
        // task keeps await from returning before the pool has shut down.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HttpThread && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the entity ends in success (2) or fail (3); returns its codes. */
    private List<Integer> await(DownloadEntity<?> entity) throws InterruptedException {
        // Gives up after 30 s through fail(), which throws; the return after it only satisfies the
        // method's return type.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            List<Integer> codes = new ArrayList<Integer>();
            for (Object[] m : messages) {
                // Compares by identity, so another entity's messages for the same URL are never
                // counted.
                if (m[1] == entity) {
                    codes.add((Integer) m[0]);
                }
            }
            // Both conditions are needed: the end code arrives before the pool thread exits, and
            // the next start must find no pool running.
            if ((codes.contains(2) || codes.contains(3)) && !poolThreadAlive()) {
                return codes;
            }
            Thread.sleep(20);
        }
        fail("no end for " + entity);
        return null;
    }

    private void assertServed(String path, DownloadEntity<?> entity) throws IOException {
        // Reads the file at entity.file, which is where the manager reports the result was saved.
        assertArrayEquals(files.get(path), Files.readAllBytes(new File(entity.file).toPath()));
    }

    /** Handles this process holds open on the file (/proc/self/fd follows renames). */
    private static int openHandles(String file) {
        // Each /proc/self/fd entry is a symlink to an open file; entries whose target equals the
        // given path are counted. This works only on a Linux file system.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open += Files.readSymbolicLink(fd.toPath()).toString().equals(file) ? 1 : 0;
            } catch (IOException closed) {
                // closed meanwhile
            }
        }
        return open;
    }

    @Test
    public void downloadsToDefaultAndToCustomPlace() throws Exception {
        // 700000 bytes goes to the default folder. The name is asserted below.
        String small = serve("/small.bin", 700000);
        DownloadEntity<Object> first = new DownloadEntity<Object>(small);
        assertTrue(downloads.startTask(first));
        List<Integer> codes = await(first);
        // The codes must begin with 0, include at least one 1, and end with 2.
        assertEquals(Integer.valueOf(0), codes.get(0));
        assertTrue(codes.contains(1));
        assertEquals(Integer.valueOf(2), codes.get(codes.size() - 1));
        // The default name is formatUrl(url) followed by the URL's own ".bin" suffix.
        assertEquals(DownloadUtils.formatUrl(small) + ".bin", new File(first.file).getName());
        assertServed("/small.bin", first);

        // a plugin update: custom folder and name only, three ranged parts
        String big = serve("/big", 5500000);
        // 5500000 bytes is large enough to be split into three parts.
        DownloadEntity<Object> second = new DownloadEntity<Object>(big);
        File dir = new File(context.getFilesDir(), "repo/demo/2");
        second.setCustomLocation(dir.getAbsolutePath());
        second.setCustomName("1.apk");
        assertTrue(downloads.startTask(second));
        codes = await(second);
        assertEquals(Integer.valueOf(2), codes.get(codes.size() - 1));
        assertEquals(new File(dir, "1.apk").getAbsolutePath(), second.file);
        assertServed("/big", second);
        // 5500000 / 3 rounds down to 1833333 bytes for each of the first two parts, 0-1833332 and
        // 1833333-3666665. The last part, 3666666-5499999, takes the remaining 1833334 bytes.
        assertTrue(ranges.containsAll(Arrays.asList("/big bytes=0-1833332", "/big bytes=1833333-3666665",
                "/big bytes=3666666-5499999")));
        // Once the download succeeds, no handle is left open on the final file.
        assertEquals(0, openHandles(second.file));
    }

    @Test
    public void finishedDownloadIsNotFetchedAgain() throws Exception {
        String url = serve("/done.bin", 200000);
        DownloadEntity<Object> first = new DownloadEntity<Object>(url);
        downloads.startTask(first);
        await(first);
        // Taken after the first download ends, so any request caused by the second start would
        // raise the count.
        int served = requests.get();

        DownloadEntity<Object> again = new DownloadEntity<Object>(url);
        assertTrue(downloads.startTask(again));
        List<Integer> codes = await(again);
        // The second start reports only success, with no start or progress codes.
        assertEquals("[2]", codes.toString());
        assertEquals(served, requests.get());
        assertEquals(first.file, again.file);
        assertServed("/done.bin", again);
    }

    @Test
    public void cutOffDownloadResumesFromItsLog() throws Exception {
        String url = serve("/cut.bin", 600000);
        // The first ranged answer stops after 250000 of its bytes.
        cutAfter.set(250000);
        DownloadEntity<Object> first = new DownloadEntity<Object>(url);
        downloads.startTask(first);
        List<Integer> codes = await(first);
        assertEquals(Integer.valueOf(3), codes.get(codes.size() - 1));
        // A failed download keeps its ".tmp" name.
        assertTrue(first.file.endsWith(".tmp"));

        DownloadEntity<Object> resumed = new DownloadEntity<Object>(url);
        assertTrue(downloads.startTask(resumed));
        codes = await(resumed);
        assertEquals(Integer.valueOf(2), codes.get(codes.size() - 1));
        // The resumed request starts at 250000, which shows the first 250000 bytes were kept and
        // the remaining 350000 were asked for.
        assertEquals("/cut.bin bytes=250000-599999", ranges.get(ranges.size() - 1));
        assertServed("/cut.bin", resumed);
    }

    @Test
    public void notFoundEndsInFail() throws Exception {
        // size known beforehand: the part request is refused (5); size unknown: the probe finds none (1)
        DownloadEntity<Object> known = new DownloadEntity<Object>(url("/gone-a.bin"));
        // Neither path is in files, so every request for them gets 404.
        known.filesize = 1000;
        downloads.startTask(known);
        List<Integer> codes = await(known);
        assertEquals(Integer.valueOf(3), codes.get(codes.size() - 1));
        assertEquals(5, known.getException().code);

        DownloadEntity<Object> unknown = new DownloadEntity<Object>(url("/gone-b.bin"));
        downloads.startTask(unknown);
        assertFalse(await(unknown).contains(2));
        assertEquals(1, unknown.getException().code);
    }

    @Test
    public void cancelTaskStopsRunningDownload() throws Exception {
        String url = serve("/long.bin", 3000000);
        DownloadEntity<Object> entity = new DownloadEntity<Object>(url);
        downloads.startTask(entity);
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s until the first bytes are counted, so the cancel hits a running
        // task.
        while (entity.downloadedBytes == 0 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(downloads.isAlive(entity));
        assertTrue(downloads.cancelTask(entity));
        // The task is gone from the manager at once, before its fail message has been delivered.
        assertFalse(downloads.existTask(entity));

        List<Integer> codes = await(entity);
        assertFalse(codes.contains(2));
        // Cancelling ends in fail with exception code 3, and the partial file keeps its ".tmp"
        // name.
        assertEquals(3, entity.getException().code);
        assertTrue(entity.file.endsWith(".tmp"));
    }

    @Test
    public void lockOfUrlHoldsUntilReleased() {
        LockFile lock = new LockFile(context);
        String url = url("/a/b.bin");
        // lock marks the URL as existing, and release clears the mark again.
        lock.lock(url);
        assertTrue(lock.isExist(url));
        lock.release(url);
        assertFalse(lock.isExist(url));
    }

    @Test
    public void downloadWithoutContextOrEntity() throws Exception {
        // Runs once with a null context and once with an empty one. The path suffix "true" or
        // "false" keeps the two bodies apart.
        for (DownloadContext ctx : new DownloadContext[] {null, new DownloadContext()}) {
            String url = serve("/bare" + (ctx == null), 30000);
            final String[] saved = new String[1];
            // saved[0] is read straight after the call, so the test relies on onSuccess having run
            // before download returns.
            downloads.getDownloadSupport().download(url, 0, saving(saved), ".bin", ctx);
            assertArrayEquals(files.get("/bare" + (ctx == null)), Files.readAllBytes(new File(saved[0]).toPath()));
        }
    }

    @Test
    public void plainDownloadCallSavesWithApkSuffix() throws Exception {
        String url = serve("/plain", 50000);
        final String[] saved = new String[1];
        downloads.getDownloadSupport().download(url, saving(saved));
        // The two-argument call saves under formatUrl(url) plus ".apk", even though "/plain" has
        // no suffix.
        assertTrue(saved[0].endsWith(DownloadUtils.formatUrl(url) + ".apk"));
        assertArrayEquals(files.get("/plain"), Files.readAllBytes(new File(saved[0]).toPath()));
    }

    /** A listener that keeps the saved file's location in saved[0] and fails the test on a failure. */
    private static IDownloadListener saving(final String[] saved) {
        // onStart and onProcess ignore their calls; only onSuccess and onFail act.
        return new IDownloadListener() {
            public void onStart(String downloadPath) {
            }

            public void onSuccess(int filesize, String location) {
                saved[0] = location;
            }

            public void onFail(int errorCode, Throwable th) {
                fail(errorCode + " " + th);
            }

            public void onProcess(int filesize, int total, int current, long time, String location) {
            }
        };
    }
}
