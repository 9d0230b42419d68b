/*
 * Checks DebugLogcat.appendSnapshot against the file named by LOGCAT_STUB_FILE, whose text is what
 * the logcat output is expected to be. Each test writes earlier content to a temp file, appends a
 * snapshot with a byte limit and 1000 as the timeout, then compares the returned message and the
 * file.
 */
package com.norletix.debug;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs against the logcat stand-in, which prints the file named in LOGCAT_STUB_FILE. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogcatTest {
    private final File log = new File(System.getenv("LOGCAT_STUB_FILE"));
    private File file;

    @Before
    public void setUp() throws Exception {
        Files.write(log.toPath(), "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        file = File.createTempFile("snapshot", ".txt");
    }

    @After
    public void tearDown() {
        // This also removes the FIFO that the second test leaves behind.
        log.delete();
    }

    private String snapshot(String before, int maximumBytes) throws Exception {
        Files.write(file.toPath(), before.getBytes(StandardCharsets.UTF_8));
        return DebugLogcat.appendSnapshot(file.getPath(), maximumBytes, 1000);
    }

    @Test
    public void appendSnapshotAppendsLogcatOutput() throws Exception {
        // The 18 bytes are the two 9-byte log lines. The 8 bytes already in the file are kept and
        // not counted.
        assertEquals("Native snapshot finished (18 bytes).", snapshot("earlier\n", 100));
        assertEquals("earlier\nline one\nline two\n", Files.readString(file.toPath()));
    }

    @Test
    public void appendSnapshotStopsAtTheByteLimitAndOnTimeout() throws Exception {
        assertEquals("Native snapshot reached the 5 MB cap.", snapshot("", 5));
        // Exactly the first 5 bytes of the log are kept.
        assertEquals("line ", Files.readString(file.toPath()));

        // A FIFO that nobody writes keeps logcat from ending.
        log.delete();
        // This needs a system with mkfifo. Exit code 0 means a named pipe now stands where the log
        // file was.
        assertEquals(0, new ProcessBuilder("mkfifo", log.getPath()).start().waitFor());
        assertEquals("Native snapshot timed out; partial output retained.", snapshot("", 100));
    }
}
