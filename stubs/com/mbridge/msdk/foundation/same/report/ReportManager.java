// Stand-in for the ad server's report endpoint, which is not rebuilt: each retry report is logged
// with all its fields under the tag "ReportManager".
package com.mbridge.msdk.foundation.same.report;

import android.content.Context;
import android.util.Log;

public class ReportManager {
    public static final String TAG = "ReportManager";
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public void reportRetry(Context context, String url, String unitId, String requestId,
                            String requestIdNotice, int retryType) {
        Log.i(TAG, "retry report: url=" + url + " unitId=" + unitId + " requestId=" + requestId
                + " requestIdNotice=" + requestIdNotice + " retryType=" + retryType);
    }
}
