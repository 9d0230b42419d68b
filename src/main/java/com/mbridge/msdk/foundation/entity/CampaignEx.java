/*
 * An immutable pair of a campaign's request id and notice id; the retry tests expect the notice id
 * to appear in the retry report.
 */
package com.mbridge.msdk.foundation.entity;

/** The ad campaign that a click belongs to. */
public class CampaignEx {
    private final String requestId;
    private final String requestIdNotice;

    public CampaignEx(String requestId, String requestIdNotice) {
        this.requestId = requestId;
        this.requestIdNotice = requestIdNotice;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestIdNotice() {
        return requestIdNotice;
    }
}
