/*
 * Holds one failed click while it waits: the URL it is cached under, its creation time, the
 * request and campaign data, the GET or POST flag, a status and a retry count. Only url and
 * createTime are fixed when the entry is built, and everything else is set afterwards. setStatus
 * also counts retries, so getRetryCount gives the number of setStatus calls.
 */
package com.mbridge.msdk.click.retry;

import com.mbridge.msdk.foundation.entity.CampaignEx;

/** One failed click waiting to be retried. */
public class RetryEntry {
    public static final int statusDefault = 0;
    public static final int statusRetry = 1;

    private final String url;
    /**
     * Wall-clock time when the entry is built, not when it is cached.
     */
    private final long createTime = System.currentTimeMillis();
    private String requestId;
    private int retryType;
    private boolean needDeepLink;
    private boolean post;
    private CampaignEx campaign;
    private String currentUrl;
    // A new entry arms the retry timer.
    private int status = statusRetry;
    /**
     * Starts at 0 and rises only through setStatus.
     */
    private int retryCount;

    public RetryEntry(String url, String requestId) {
        this.url = url;
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getRetryType() {
        return retryType;
    }

    public void setRetryType(int retryType) {
        this.retryType = retryType;
    }

    public boolean isNeedDeepLink() {
        return needDeepLink;
    }

    public void setNeedDeepLink(boolean needDeepLink) {
        this.needDeepLink = needDeepLink;
    }

    public boolean isPost() {
        return post;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public CampaignEx getCampaign() {
        return campaign;
    }

    public void setCampaign(CampaignEx campaign) {
        this.campaign = campaign;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public int getStatus() {
        return status;
    }

    /** RetryManager sets the status just before each retry, so each call counts one retry. */
    public void setStatus(int status) {
        this.status = status;
        // Every call counts, whatever the status: setting statusRetry twice gives a retry count of
        // 2.
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
