/*
 * Drives the file log tracer through the static TraceLog facade and through a FileTracer built
 * directly. The first test checks level filtering and the layout of one folder per day holding
 * numbered .log files. The second test checks file rolling and the removal of stale day folders.
 * Both tests run under Robolectric so that the application context and its files folder exist.
 */
package com.tencent.open.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.open.utils.Global;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTracerTest {

    @Test
    public void writesLinesAtAndAboveItsLevelToDatedFiles() throws Exception {
        // The tracer takes its package name and files folder from Global, so the context must be
        // set before the first TraceLog call.
        Global.setContext(RuntimeEnvironment.getApplication());
        TraceLog.verbose("T", "verbose line");
        TraceLog.debug("T", "debug line");
        TraceLog.info("T", "info line");
        TraceLog.warn("T", "warn line");
        TraceLog.error("T", "error line");
        TraceLog.error("T", "error with trace", new IllegalStateException("boom"));
        // Files are read only after release(), and the assertions rely on it having written out
        // everything traced before it.
        TraceLog.release();

        File root = TraceLog.getLogDir();
        File[] days = root.listFiles();
        assertEquals(1, days.length);
        // A positive day time shows that the folder name parses as a date.
        assertTrue(FileTracerConfig.getDayTime(days[0]) > 0);
        File[] logs = days[0].listFiles();
        assertEquals(1, logs.length);
        assertEquals("1.log", logs[0].getName());
        String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(text.contains("info line"));
        assertTrue(text.contains("warn line"));
        assertTrue(text.contains("error line"));
        // The Throwable passed to error is written with its class and message.
        assertTrue(text.contains("IllegalStateException: boom"));
        // Verbose and debug lines fall below the level TraceLog writes.
        assertFalse(text.contains("verbose line"));
        assertFalse(text.contains("debug line"));
    }

    @Test
    public void rollsPastTheSizeLimitAndDropsOldFilesAndDays() throws Exception {
        File root = Files.createTempDirectory("tracer").toFile();
        FileTracerConfig config =
                new FileTracerConfig(root, 2, 10, 4096, "t", 0, 1, ".log", 24L * 3600 * 1000);
        // This day folder is far older than the 24-hour span given last to the config, so
        // flushAndClean is expected to delete it.
        File old = new File(root, "2000-01-01");
        assertTrue(old.mkdirs());
        FileTracer out = new FileTracer(config);
        for (int n = 0; n < 4; n++) {
            // With the limits given to this config, the four lines are expected to roll over
            // several files, leaving only the two newest, the last named 4.log.
            out.trace(4, Thread.currentThread(), System.currentTimeMillis(), "t", "line " + n,
                    null);
        }
        out.flushAndClean();

        File[] logs = config.sortByIndex(
                config.listLogFiles(config.getDayDir(System.currentTimeMillis())));
        assertEquals(2, logs.length);
        assertEquals("4.log", logs[1].getName());
        assertFalse(old.exists());
    }
}
