/*
 * Captures this process's recent logcat lines by running the system logcat tool and appends them
 * to a file, stopping at a byte limit or a deadline. A daemon timer thread runs alongside the copy
 * loop. If the deadline passes, the timer sets a shared flag, kills the process and closes its
 * stream, which ends the blocked read. The flag then decides whether the caller gets a timeout
 * message or a thrown exception.
 */
package com.norletix.debug;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Appends this process's logcat output to a file, bounded by size and time. */
public final class DebugLogcat {

    private DebugLogcat() {
    }

    public static String appendSnapshot(String path, int maximumBytes, int timeoutMilliseconds) throws Exception {
        // With -d, logcat dumps the buffered entries and exits. The -t option bounds the dump to
        // the most recent lines.
        Process logcat = new ProcessBuilder("/system/bin/logcat", "-d", "--pid=" + android.os.Process.myPid(),
                "-v", "threadtime", "-t", "12000")
                .redirectErrorStream(true)
                .start();
        AtomicBoolean timedOut = new AtomicBoolean(false);
        Thread timer = new Thread(
                () -> {
                    try {
                        // The deadline is clamped to 500..5000 ms. For example, 100 becomes 500
                        // and 20000 becomes 5000. An interrupt before waking skips the kill
                        // entirely.
                        Thread.sleep(Math.min(5_000, Math.max(500, timeoutMilliseconds)));
                        timedOut.set(true);
                        logcat.destroy();
                    } catch (InterruptedException ignored) {
                        return;
                    }
                    try {
                        // Closing the stream unblocks a read that destroy alone may leave waiting.
                        logcat.getInputStream().close();
                    } catch (Exception ignored) {
                    }
                },
                "Debug logcat deadline");
        timer.setDaemon(true);
        timer.start();
        // The byte limit is clamped to 1..5 MiB, so 0 becomes 1 and 10 MiB becomes 5,242,880.
        int limit = Math.min(5 * 1024 * 1024, Math.max(1, maximumBytes));
        try (InputStream input = logcat.getInputStream();
                FileOutputStream output = new FileOutputStream(path, true)) {
            byte[] buffer = new byte[8192];
            int written = 0;
            while (written < limit) {
                // Each read is capped at the bytes still allowed, so the file never grows by more
                // than the limit.
                int read = input.read(buffer, 0, Math.min(buffer.length, limit - written));
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                written += read;
            }
            // The timeout check comes first, so a run that is killed mid-copy reports the timeout
            // even if it also filled the limit.
            return timedOut.get() ? "Native snapshot timed out; partial output retained."
                    : written == limit ? "Native snapshot reached the 5 MB cap."
                    : "Native snapshot finished (" + written + " bytes).";
        } catch (Exception exception) {
            // An exception caused by the timer closing the stream counts as a timeout, not a
            // failure.
            if (timedOut.get()) {
                return "Native snapshot timed out; partial output retained.";
            }
            throw exception;
        } finally {
            // Interrupting stops a pending timer from killing anything later. The destroy call
            // ends logcat when the loop stopped at the limit before logcat exited.
            timer.interrupt();
            logcat.destroy();
        }
    }
}
