/*
 * Counts a URL's query parameters by splitting Android's encoded query on &. A URL with no query,
 * or an empty query, counts 0.
 */
package com.mbridge.msdk.foundation.tools;

import android.net.Uri;
import android.text.TextUtils;

public class UrlUtils {

    /** How many query parameters url has, e.g. 0 for "a" and 2 for "a?x=1&y=2". */
    public static int getQueryParamCount(String url) {
        String query = Uri.parse(url).getEncodedQuery();
        if (TextUtils.isEmpty(query)) {
            return 0;
        }
        int count = 0;
        // Empty pieces are skipped, so a?x=1&&y=2 still counts 2.
        for (String parameter : query.split("&")) {
            if (!parameter.isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
