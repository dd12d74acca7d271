/*
 * Runs DataPointManager2 and its helpers against a local market server from HostStart.prepare,
 * whose LogEndpoints record the client and error log records it receives. The server's served list
 * holds request lines such as "POST /appLog/clientLog". setUp resets host state and wires a
 * ProtocolStackImpl to that server; each test that builds a manager leaves it in the field so
 * tearDown can destroy it. The tests cover batching into posts of 20, saving a batch that could
 * not be sent, replaying stored error logs, concurrent use of one DataPointUploader, the
 * cache-root fallback and BaseQueueWorker's handling of batches. Asynchronous results are waited
 * for with await.
 */
package com.mellario.moposns.datapoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.appstore.relqueue.BaseQueueWorker;
import com.mellario.appstore.relqueue.QueuesHolder;
import com.mellario.host.HostApplication;
import com.mellario.host.HostStart;
import com.mellario.host.LogEndpoints;
import com.mellario.host.MarketServer;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.bean.AppInfo;
import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.api.listener.IDomainConfigStateListener;
import com.mellario.moposns.api.util.CacheUtils;
import com.mellario.moposns.common.CommonInitializer;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.datapoint.errorlog.LogEntry;
import com.mellario.moposns.datapoint.errorlog.LogReporter;
import com.mellario.moposns.datapoint.upload.DataPointUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataPointManager2Test {
    /** A fixed session; DomainConfigBiz can take its place once it is in the build. */
    private static final IDomainConfigSupport SESSION = new Session();

    /**
     * Gives the fixed session id "session-7", which the tests expect in the SESSION_ID field of
     * every uploaded record; the other methods return null or do nothing.
     */
    private static class Session implements IDomainConfigSupport {
        @Override
        public String getSessionId() {
            return "session-7";
        }

        @Override
        public DomainConfigInfo getDomainConfigInfo() {
            return null;
        }

        @Override
        public void checkSessionId(IDomainConfigStateListener listener) {
        }

        @Override
        public String getUrlFromCmd(String cmd) {
            return null;
        }
    }

    private Application app;
    private MarketServer server;
    private LogEndpoints logs;
    private ProtocolStackImpl stack;
    /**
     * Set only by tests that build a manager; it stays null otherwise, which tearDown checks.
     */
    private DataPointManager2 manager;

    @Before
    public void setUp() throws Exception {
        HostApplication.freshProcess();
        server = HostStart.prepare();
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app);
        // Built after the server is prepared, since it reads the records that server receives.
        logs = LogEndpoints.of(server);
        CommonInitializer.init();
        stack = new ProtocolStackImpl();
        stack.setHttpClient(new AsyncHttpClient());
        // The URL generator is UrlConfig, so changing the static UrlConfig.baseUrl reroutes the
        // uploads, as the failed-upload test does.
        stack.setUrlGenerator(new UrlConfig());
        // The offline test sets state 0 to stop uploads and 2 to let them go, so 2 counts as
        // connected; tearDown puts it back to 0.
        PhoneInfo.setConnectState(2);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
        server.stop();
        PhoneInfo.setConnectState(0);
    }

    /**
     * Polls every 20 ms for up to 20000 ms and fails with "timed out" once the deadline passes. A
     * condition already true on the first check returns at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Uses >= so extra records don't keep it waiting; the tests assert the exact count afterwards.
     */
    private Callable<Boolean> serverHas(final List<JSONObject> records, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return records.size() >= count;
            }
        };
    }

    /** Destroy persists what the worker hasn't taken yet: let it take the queue first. */
    private void destroyWhenTaken(final String queueName) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return QueuesHolder.getQueueLength(queueName) == 0;
            }
        });
        // Called only once the queue length is 0, so the points have been taken by the worker and
        // are sent rather than saved.
        manager.destroy();
    }

    /**
     * Counts exact request lines, so a single batch gives 1 and a batch plus the rest sent on
     * destroy gives 2.
     */
    private int posts(String path) {
        int n = 0;
        for (String line : server.served) {
            n += line.equals("POST " + path) ? 1 : 0;
        }
        return n;
    }

    /**
     * Each point carries only its index in "N"; for example appendPoints(20, 20) sends N = 20 to
     * 39, which lets the tests match record i to point i.
     */
    private void appendPoints(int from, int count) {
        for (int i = from; i < from + count; i++) {
            JSONObject point = new JSONObject();
            point.put("N", i);
            manager.append(point);
        }
    }

    /**
     * The file under the cache root where the DataPointQueueWorker queue is saved. The tests wait
     * for it to have content after a failed or offline batch, and expect it gone after the next
     * successful upload.
     */
    private File savedQueue() {
        return new File(CacheUtils.getPkgCacheRoot(), "queuecache/queue/DataPointQueueWorker");
    }

    /** What a fresh LogReporter would replay from the app's store. */
    public static List<Object> stored(Application app) {
        final List<Object> replayed = new ArrayList<Object>();
        // The support passed in collects only appendErrorData calls; append and destroy are
        // ignored, so the list holds just the replayed error entries.
        new LogReporter(app).replayErrorData(new IDataPointSupport() {
            @Override
            public void append(Object object) {
            }

            @Override
            public void appendErrorData(Object object) {
                replayed.add(object);
            }

            @Override
            public void destroy() {
            }
        });
        return replayed;
    }

    @Test
    public void twentyFiveDataPointsGoAsABatchOfTwentyThenTheRestOnDestroy() throws Exception {
        manager = new DataPointManager2(stack, SESSION, app);
        appendPoints(0, 25);
        // Waits for at least 20 records, then asserts exactly 20 in one post: 20 points form one
        // batch and the other 5 stay behind.
        await(serverHas(logs.clientLogs, 20));
        assertEquals(20, logs.clientLogs.size());
        assertEquals(1, posts("/appLog/clientLog"));

        destroyWhenTaken("DataPointQueueWorker");
        await(serverHas(logs.clientLogs, 25));
        // The second post carries the remaining 5 records, making 25 in all.
        assertEquals(2, posts("/appLog/clientLog"));
        // Records arrive in append order, so record i has N = i, and each carries the session id
        // from SESSION.
        for (int i = 0; i < 25; i++) {
            assertEquals(i, logs.clientLogs.get(i).getIntValue("N"));
            assertEquals("session-7", logs.clientLogs.get(i).getString("SESSION_ID"));
        }

        // After destroy a point is dropped, not queued.
        appendPoints(25, 1);
        // The queue stays empty, so the point appended after destroy never reaches it.
        assertEquals(0, QueuesHolder.getQueueLength("DataPointQueueWorker"));
    }

    @Test
    public void offlineBatchIsSavedAndSentAfterTheNextSuccessfulUpload() throws Exception {
        manager = new DataPointManager2(stack, SESSION, app);
        // Set after the manager is built and before any point is appended, so the first batch of
        // 20 finds no connection and is saved instead of posted.
        PhoneInfo.setConnectState(0);
        appendPoints(0, 20);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return savedQueue().length() > 0;
            }
        });
        assertEquals(0, posts("/appLog/clientLog"));

        PhoneInfo.setConnectState(2);
        appendPoints(20, 20);
        await(serverHas(logs.clientLogs, 40));
        // Two posts bring 40 records: the 20 new points and the 20 saved ones sent after them,
        // each batch in its own post.
        assertEquals(2, posts("/appLog/clientLog"));
        assertFalse(savedQueue().exists());
    }

    @Test
    public void failedUploadIsSavedAndSentAfterTheNextSuccessfulUpload() throws Exception {
        manager = new DataPointManager2(stack, SESSION, app);
        // Uploads now go to /down/appLog/clientLog, which the log endpoints don't record; the test
        // expects that batch to be saved, as with no connection.
        UrlConfig.baseUrl = server.url() + "/down";
        appendPoints(0, 20);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return savedQueue().length() > 0;
            }
        });
        assertTrue(server.served.contains("POST /down/appLog/clientLog"));

        // Restores the route so the next batch reaches the log endpoint, after which the saved
        // batch follows.
        UrlConfig.baseUrl = server.url();
        appendPoints(20, 20);
        await(serverHas(logs.clientLogs, 40));
        assertFalse(savedQueue().exists());
    }

    @Test
    public void storedErrorEntryIsReplayedUploadedAndCleared() throws Exception {
        // Stored the way CrashHandler stores an uncaught exception.
        LogEntry entry = new LogEntry();
        entry.setErrorType(1).setErrorDesc("uncaughtException:main:java.lang.IllegalStateException: boom")
                .setExceptionDesc("File:Crash.java, Line: 3, MethodName:run").setAccessPath("MainApplication")
                .setAccessTime("2024-01-02 03:04:05");
        // Storing happens asynchronously, so the test polls stored(app) until exactly one entry is
        // there before building the manager.
        new LogReporter(app).addErrorLog(entry);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(app).size() == 1;
            }
        });

        manager = new DataPointManager2(stack, SESSION, app);
        // Building the manager replays the stored entry into the ErrorPointQueueWorker queue; the
        // test waits for that queue to be taken before destroying.
        destroyWhenTaken("ErrorPointQueueWorker");
        await(serverHas(logs.errorLogs, 1));
        JSONObject record = logs.errorLogs.get(0);
        assertEquals(1, record.getIntValue("ERROR_TYPE"));
        assertEquals("uncaughtException:main:java.lang.IllegalStateException: boom", record.getString("ERROR_DESC"));
        assertEquals("File:Crash.java, Line: 3, MethodName:run", record.getString("EXCEPTION_DESC"));
        assertEquals("MainApplication", record.getString("ACCESS_PATH"));
        assertEquals("2024-01-02 03:04:05", record.getString("ACCESS_TIME"));
        // Each LogEntry setter maps to an upper-case field of the uploaded record, and the record
        // also gets the error category and the session id.
        assertEquals("mkt.client.error", record.getString("@LogCategory"));
        assertEquals("session-7", record.getString("SESSION_ID"));
        // Error entries go only to the error log endpoint, never to the client log path.
        assertEquals(0, posts("/appLog/clientLog"));

        // After the upload the stored entry is cleared, so a fresh replay finds nothing.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(app).isEmpty();
            }
        });
    }

    @Test
    public void twoThreadsUploadingOnOneUploaderSendEachTheirOwnPayload() throws Exception {
        // A one-element array, because the lambdas must capture an effectively final variable, and
        // the uploader is built after them and filled in before either thread starts.
        final DataPointUploader[] uploader = new DataPointUploader[1];
        final CountDownLatch secondBuilds = new CountDownLatch(1);
        final Thread second = new Thread(() -> uploader[0].upload("{\"json\":[{\"N\":2}]}".getBytes()));
        Thread first = new Thread(() -> uploader[0].upload("{\"json\":[{\"N\":1}]}".getBytes()));
        uploader[0] = new DataPointUploader(stack, new Session() {
            @Override
            public String getSessionId() {
                if (Thread.currentThread() == second) {
                    secondBuilds.countDown();
                } else {
                    // the second upload comes while the first builds its packet
                    second.start();
                    // The first thread, still inside getSessionId, waits until the second either
                    // is BLOCKED, for example on a lock in upload, or has reached getSessionId
                    // itself, so both uploads are in progress at once.
                    while (second.getState() != Thread.State.BLOCKED && secondBuilds.getCount() > 0) {
                        Thread.yield();
                    }
                }
                return super.getSessionId();
            }
        });
        first.start();
        first.join();
        second.join();
        assertEquals(2, logs.clientLogs.size());
        // Payloads carry N = 1 and N = 2, so a sum of 3 shows each post sent its own payload; one
        // payload sent twice would give 2 or 4.
        assertEquals(3, logs.clientLogs.get(0).getIntValue("N") + logs.clientLogs.get(1).getIntValue("N"));
    }

    @Test
    public void cacheRootIsTheAppCacheWhenTheCardFolderCannotBeMade() throws Exception {
        File notAFolder = new File(app.getCacheDir(), "card");
        // A plain file named card sits where the card folder's parent would be, so external
        // storage at card/sdcard cannot be created as a folder.
        notAFolder.createNewFile();
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        assertEquals(app.getCacheDir(), CacheUtils.getPkgCacheRoot());
    }

    /** clean takes the buffer, as the worker's timer does, while the queue thread adds to it. */
    @Test
    public void queuedEventsAreHandledOneBatchAtATimeAndNoneIsLost() throws Exception {
        // Indexed by event value: the events are the integers 0 to 99999, and each must be marked
        // by some handler call.
        final boolean[] seen = new boolean[100000];
        final AtomicInteger handling = new AtomicInteger(), overlaps = new AtomicInteger();
        final BaseQueueWorker worker = new BaseQueueWorker(app, "BufferQueue") {
            @Override
            public int getIntervalTime() {
                return 0;
            }

            @Override
            public int getBatchSize() {
                return 50;
            }

            @Override
            public void handler(List<Object> events) {
                // If another handler call enters while one runs, incrementAndGet returns 2 and
                // overlaps grows by 1; the yield widens the window for such an overlap.
                overlaps.addAndGet(handling.incrementAndGet() - 1);
                Thread.yield();
                for (Object event : events) {
                    seen[(Integer) event] = true;
                }
                handling.decrementAndGet();
            }

            @Override
            public void handlerError(Throwable ex, List<Object> events) {
            }

            @Override
            protected String getExceptionPersistencePath() {
                return null;
            }
        };
        worker.start();
        Thread taker = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    // Calls clean in a tight loop while the main thread fills the queue, so clean
                    // competes with the queue thread throughout.
                    worker.clean();
                }
            }
        };
        taker.start();
        BlockingQueue<Object> queue = QueuesHolder.getQueue("BufferQueue");
        for (int i = 0; i < seen.length; i++) {
            // offer fails if the queue stays full for 5 s, so the worker must keep draining while
            // clean runs alongside it.
            assertTrue(queue.offer(i, 5, TimeUnit.SECONDS));
        }
        taker.interrupt();
        taker.join();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return QueuesHolder.getQueueLength("BufferQueue") == 0;
            }
        });
        // Destroyed only once the queue is empty, so every event has reached handler before the
        // seen array is checked.
        worker.destroy();
        for (int i = 0; i < seen.length; i++) {
            assertTrue("event " + i, seen[i]);
        }
        assertEquals(0, overlaps.get());
    }
}
