/*
 * Drives RetryManager with real HTTP requests and Robolectric's clocks. start gives each test a
 * fresh manager with its own settings. advance moves the main looper's clock, then waits for the
 * click threads that this set off. The assertions read the requests the server recorded and the
 * reports logged under ReportManager.TAG. Retry timers move only with advance, while entry expiry
 * follows the wall clock, which is why one test sleeps. Every expected request carries
 * mtg_retry_report=1, joined with ? or &, depending on whether the URL already has a query.
 */
package com.mbridge.msdk.click.retry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.ReportManager;
import com.mbridge.msdk.setting.SettingConfig;
import com.mbridge.msdk.setting.SettingManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Clicks go to an HTTP server on loopback: paths under /ok answer 200, all others 500. */
@RunWith(RobolectricTestRunner.class)
public class RetryManagerTest {
    private static final String APP_ID = "retry-test";
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the method plus path and query, such as GET /click?x=1&mtg_retry_report=1,
            // the form the assertions compare. The list is a CopyOnWriteArrayList because server
            // threads add to it while the test reads it.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The -1 sends no response body. /ok and /ok/five answer 200, while /click, /first and
            // /groupA answer 500, which ClickReporter treats as a failure.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/ok") ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the SDK with these settings and a RetryManager that reads them, as a new process would. */
    private static RetryManager start(SettingConfig setting) throws Exception {
        SdkController.getInstance().init(RuntimeEnvironment.getApplication(), APP_ID);
        SettingManager.getInstance().saveSetting(APP_ID, setting);
        Constructor<RetryManager> constructor = RetryManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Replaces the singleton in the nested InstanceHolder with a new object through
        // reflection, so the manager this test uses holds no entries cached by an earlier test.
        // The SDK and the settings are set up before that object is built.
        Field instance = Class.forName(RetryManager.class.getName() + "$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        return RetryManager.getInstance();
    }

    /** Runs the main looper for that long, then waits for the clicks it sent. */
    private static void advance(Duration duration) throws InterruptedException {
        // idleFor runs every looper task due within the duration, including the timers the manager
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Click threads are found by the name ClickReporter gives them. Joining them makes the
        // recorded requests and any resubmits complete before the assertions run. A thread started
        // after this snapshot of the threads is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Click retry")) {
                thread.join();
            }
        }
    }

    private static int reports() {
        return ShadowLog.getLogsForTag(ReportManager.TAG).size();
    }

    @Test
    public void failedClickIsRetriedUntilMaxRetryCountThenReportedOnce() throws Exception {
        start(new SettingConfig()).submitRetry(base + "/click?x=1", "r1", new CampaignEx("r1", "n1"),
                base + "/click?x=1", false, false, RetryManager.typeOne);
        // With the default 10 s interval, the test expects one more GET for each 10 s step, four
        // in all.
        for (int retry = 1; retry <= 4; retry++) {
            advance(Duration.ofSeconds(10));
            assertEquals(retry, requests.size());
        }
        // This goes past the default 600 s expiry. Afterwards the test expects exactly one report,
        // carrying the campaign's notice id n1 and retryType 1.
        advance(Duration.ofMinutes(10));

        // The URL already has x=1 as its query, so the marker is joined with &.
        assertEquals(List.of("GET /click?x=1&mtg_retry_report=1", "GET /click?x=1&mtg_retry_report=1",
                "GET /click?x=1&mtg_retry_report=1", "GET /click?x=1&mtg_retry_report=1"), requests);
        assertEquals(1, reports());
        assertEquals("retry report: url=" + base + "/click?x=1 unitId=" + base + "/click?x=1 requestId=r1"
                + " requestIdNotice=n1 retryType=1", ShadowLog.getLogsForTag(ReportManager.TAG).get(0).msg);
    }

    @Test
    public void retryThatSucceedsIsNotReported() throws Exception {
        // Here isPost is true and the campaign is null. /ok answers 200, so the first retry
        // succeeds.
        start(new SettingConfig()).submitRetry(base + "/ok", "r1", null, base + "/ok", false, true,
                RetryManager.typeTwo);
        advance(Duration.ofMinutes(11));

        // /ok has no query, so the marker follows ?. Although 11 minutes passes the 10-minute
        // expiry, nothing is reported, because the retry went through.
        assertEquals(List.of("POST /ok?mtg_retry_report=1"), requests);
        assertEquals(0, reports());
    }

    @Test
    public void retryTypesFollowTheGroupSwitches() throws Exception {
        // Group A is off (0) and group B is on (1).
        RetryManager manager = start(new SettingConfig(3, 10, 600, 0, 1));
        manager.submitRetry(base + "/groupA", "r1", null, base + "/groupA", false, false, RetryManager.typeThree);
        // The report is counted right after submitRetry, before any looper time passes, and
        // /groupA is never requested.
        assertEquals(1, reports());
        // Type 6 is expected to produce neither a request nor a report.
        manager.submitRetry(base + "/other", "r2", null, base + "/other", false, false, 6);
        manager.submitRetry(base + "/ok/five", "r3", null, base + "/ok/five", false, false, RetryManager.typeFive);
        advance(Duration.ofMinutes(11));

        // Only the typeFive click is sent.
        assertEquals(List.of("GET /ok/five?mtg_retry_report=1"), requests);
        assertEquals(1, reports());
    }

    @Test
    public void expiredEntryIsReportedOnTheTimerAndDroppedBySweep() throws Exception {
        // Expiry runs on the wall clock: one second, against a 20 s timer on the looper's clock.
        RetryManager manager = start(new SettingConfig(3, 20, 1, 1, 1));
        // Submitted at looper time 0, so its 20 s timer is due at 20 s.
        manager.submitRetry(base + "/timer", "r1", null, base + "/timer", false, false, RetryManager.typeOne);
        advance(Duration.ofSeconds(10));
        // Submitted at looper time 10 s, so its timer is not due until 30 s and the entry can only
        // leave through the sweep.
        manager.submitRetry(base + "/sweep", "r2", null, base + "/sweep", false, false, RetryManager.typeOne);
        // This is a wall-clock wait, so that both entries are older than the 1 s expiry.
        Thread.sleep(1100);
        // Looper time reaches 20 s. The /timer timer fires, finds the entry expired and reports it
        // without sending a request.
        advance(Duration.ofSeconds(10));
        assertEquals(1, reports());

        // A connectivity broadcast sweeps the cache. The expired /sweep entry is expected to go
        // without a request or a report, so its own timer at 30 s finds nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(Duration.ofMinutes(1));

        assertEquals(List.of(), requests);
        assertEquals(1, reports());
    }

    @Test
    public void connectivityBroadcastRetriesEveryCachedEntry() throws Exception {
        RetryManager manager = start(new SettingConfig());
        manager.submitRetry(base + "/first", "r1", null, base + "/first", false, false, RetryManager.typeOne);
        manager.submitRetry(base + "/ok/second", "r2", null, base + "/ok/second", false, false, RetryManager.typeFour);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No looper time passes here, so the broadcast alone, not the 10 s interval, sets off both
        // retries.
        advance(Duration.ZERO);

        // The two retries run on their own threads, so they may arrive in either order.
        assertEquals(List.of("GET /first?mtg_retry_report=1", "GET /ok/second?mtg_retry_report=1"),
                requests.stream().sorted().toList());
    }
}
