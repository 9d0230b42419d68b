/*
 * Sends one click URL on its own thread and hands it back to RetryManager when the send fails, so
 * a click keeps retrying until a send succeeds or the manager stops it. The caller returns at
 * once, and any response status below 400 counts as success.
 */
package com.mbridge.msdk.click;

import android.content.Context;

import com.mbridge.msdk.click.retry.RetryManager;
import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.net.HttpURLConnection;
import java.net.URL;

/** Sends click URLs to the ad server. */
public class ClickReporter {

    /**
     * Sends url off the main thread, as a POST when isPost, else a GET. A failed send (no
     * connection, an error status) goes back to RetryManager with the same flags.
     */
    public static void retryClick(final Context context, final CampaignEx campaign, final String requestId,
                                  final String url, final boolean needDeepLink, final boolean isPost,
                                  final int retryType) {
        // The tests find and join these threads by the name Click retry.
        new Thread(() -> {
            boolean sent = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Connecting and reading get 15 s each, so one attempt can hang for about 30 s
                    // before it counts as failed.
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(15_000);
                    if (isPost) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        // Opening and closing the output stream sends the POST with an empty body.
                        connection.getOutputStream().close();
                    }
                    // Any status below 400 counts as sent, such as 200 or 302, while 500 leads to
                    // a resubmit.
                    sent = connection.getResponseCode() < 400;
                } finally {
                    // This runs after a success and after an exception alike.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // An exception, such as a refused connection or a malformed URL, leaves sent false
                // and so leads to a resubmit.
                e.printStackTrace();
            }
            if (!sent) {
                // The same URL, request id, campaign, flags and retryType go back to the manager.
                RetryManager.getInstance().submitRetry(url, requestId, campaign, url, needDeepLink, isPost,
                        retryType);
            }
        }, "Click retry").start();
    }
}
