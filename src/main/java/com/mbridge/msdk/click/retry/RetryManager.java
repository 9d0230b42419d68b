/*
 * Queues failed click requests and retries them after a delay or when connectivity changes, until
 * they expire or pass a retry limit, at which point they are reported. submitRetry keys each
 * accepted request by its URL with the retry marker stripped, parks it in retryCache and posts a
 * delayed message. The main-looper handler then calls retryRequest, which moves the entry from
 * retryCache into retryEntries and resends the click through ClickReporter with the marker
 * appended. A connectivity broadcast posts a different message that sweeps every cached key the
 * same way with statusDefault. Limits and per-group switches are read from settings when the
 * singleton is first built.
 */
package com.mbridge.msdk.click.retry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mbridge.msdk.click.ClickReporter;
import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.ReportManager;
import com.mbridge.msdk.foundation.tools.UrlUtils;
import com.mbridge.msdk.setting.SettingConfig;
import com.mbridge.msdk.setting.SettingManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>重试结束时机：
 * 1. retry次数超过最大尝试次数
 * 2. 超过过期时间则缓存丢弃
 *
 * <p>重试instance控制:
 * 1. setting的retryEnable，网络从无到有的时机
 */
public class RetryManager {

    /**
     * Settings switches: a nonzero value enables retries for group A (types 3 and 4) and group B
     * (types 1 and 2) respectively; type 5 needs no switch.
     */
    private static int retryEnableA;
    private static int retryEnableB;
    public static int defaultStatus = 0;

    public static int typeOne = 1;
    public static int typeTwo = 2;
    public static int typeThree = 3;
    public static int typeFour = 4;
    public static int typeFive = 5;

    /**
     * Appended to every resent URL and stripped again in submitRetry, so a retry and its original
     * request share one key.
     */
    public static String retryReportParam = "mtg_retry_report=1";

    // 重试时间间隔（毫秒），setting配置（默认10s）
    public static int retryDelayMs = 10 * 1000;

    // 超时上限时间（毫秒），setting配置（默认10m）
    public static int expireTimeMs = 10 * 60 * 1000;

    // 最大重试次数，setting配置（默认3）
    public static int maxRetryCount = 3;

    // 最大等待队列大小
    public static int cacheSize = 50;

    // 等待缓存队列
    private RetryCache retryCache;

    // 正在重试的entry
    private ConcurrentHashMap<String, RetryEntry> retryEntries;

    /**
     * Bound to the main looper, so timer-driven retries and connectivity sweeps run one at a time
     * on the main thread.
     */
    private final Handler handler = new RetryHandler(Looper.getMainLooper());
    private BroadcastReceiver connectivityReceiver;

    /**
     * The constructor runs on the first getInstance call, which reads settings and the SDK context
     * at that moment, so both must already be available.
     */
    private static class InstanceHolder {
        private static RetryManager instance = new RetryManager();
    }

    public static RetryManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class RetryHandler extends Handler {
        public RetryHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (!(obj instanceof String)) {
                        return;
                    }
                    String url = (String) obj;
                    // msg.obj is the cleaned URL posted by scheduleRetry; statusRetry marks this
                    // as a timer-driven attempt.
                    RetryManager.getInstance().retryRequest(url, RetryEntry.statusRetry);
                    break;
                case 2:
                    RetryManager.getInstance().retryAllCached();
                default:

            }
        }
    }

    /**
     * The setting values are in seconds and overwrite the static defaults, e.g. an interval of 10
     * becomes retryDelayMs 10000.
     */
    private RetryManager() {
        retryEntries = new ConcurrentHashMap<>();
        retryCache = new RetryCache(cacheSize);

        SettingConfig setting = SettingManager.getInstance().getSetting(SdkController.getInstance().getAppId());
        maxRetryCount = setting.getClickRetryMaxCount();
        retryDelayMs = setting.getClickRetryInterval() * 1000;
        expireTimeMs = setting.getClickRetryExpireTime() * 1000;
        retryEnableA = setting.getGroupARetrySwitch();
        retryEnableB = setting.getGroupBRetrySwitch();

        registerConnectivityReceiver();
    }

    private void registerConnectivityReceiver() {
        try {
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            // Posts a message instead of sweeping here, so the sweep runs on the
                            // handler's main looper like timer retries.
                            handler.sendEmptyMessage(2);
                        }
                    }
                };

                Context context = SdkController.getInstance().getContext();
                // With no context the receiver is built but never registered, so network recovery
                // triggers no sweeps.
                if (context != null) {
                    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.registerReceiver(connectivityReceiver, intentFilter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retryAllCached() {
        if (retryCache != null) {
            for (String key : retryCache.getKeys()) {
                // statusDefault lets retryRequest tell network-triggered attempts apart; these
                // neither report on expiry nor reschedule.
                retryRequest(key, RetryEntry.statusDefault);
            }
        }
    }

    private boolean isRetryType(int type) {
        return isGroupA(type) || isGroupB(type) || type == typeFive;
    }

    private boolean isGroupA(int type) {
        return type == typeFour || type == typeThree;
    }

    private boolean isGroupB(int type) {
        return type == typeOne || type == typeTwo;
    }

    private static void reportRetry(Context context, String url, String unitId, String requestId,
                                    String requestIdNotice, int reportRetryType) {
        ReportManager.getInstance().reportRetry(context, url, unitId, requestId, requestIdNotice, reportRetryType);
    }

    private void reportEntry(RetryEntry entry) {
        try {
            CampaignEx campaign = entry.getCampaign();
            // Empty ids are sent when the entry has no campaign; any exception is printed and
            // dropped.
            String requestId = "";
            String requestIdNotice = "";
            if (campaign != null) {
                requestId = campaign.getRequestId();
                requestIdNotice = campaign.getRequestIdNotice();
            }
            reportRetry(SdkController.getInstance().getContext(), entry.getUrl().toString(),
                    entry.getCurrentUrl(), requestId, requestIdNotice, entry.getRetryType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 提交重试上报
    public void submitRetry(String url, String requestId, CampaignEx campaign,
                            String currentUrl, boolean isNeedDeepLink, boolean isPost, int retryType) {
        if (!isRetryType(retryType)) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }
        String cleanURL = url.replace("?" + retryReportParam, "").
                replace("&" + retryReportParam, "");

        if (retryEntries == null) {
            retryEntries = new ConcurrentHashMap<>();
        }

        // Removing the in-flight entry lets a returning retry reuse its earlier entry, keeping its
        // creation time and count, instead of starting a new one.
        RetryEntry entry = retryEntries.remove(cleanURL);
        if (entry == null) {
            entry = new RetryEntry(url, requestId);
            entry.setRetryType(retryType);
            entry.setNeedDeepLink(isNeedDeepLink);
            entry.setPost(isPost);
            entry.setCampaign(campaign);
            entry.setCurrentUrl(currentUrl);
        } else if (entry.getStatus() != RetryEntry.statusDefault) { // 状态为statusDefault时不更新requestId
            entry.setRequestId(requestId);
        }

        // A disabled group skips caching and goes straight to reporting.
        boolean isRetryEnable = (isGroupA(retryType) && retryEnableA != 0)
                || (isGroupB(retryType) && retryEnableB != 0)
                || retryType == typeFive;
        if (isRetryEnable) {
            // Strict comparison here, while retryRequest accepts an entry at exactly createTime +
            // expireTimeMs.
            if (System.currentTimeMillis() < entry.getCreateTime() + expireTimeMs) {
                cacheEntry(cleanURL, entry);

                // Only timer-driven entries are rescheduled; a network-triggered entry is just
                // re-cached for the next sweep or timer.
                if (entry.getStatus() == RetryEntry.statusRetry) {
                    // With maxRetryCount 3, a count of 3 still schedules one more attempt; only 4
                    // or more is reported.
                    if (entry.getRetryCount() <= maxRetryCount) {
                        scheduleRetry(cleanURL);
                    } else {
                        reportEntry(entry);
                    }
                }
            } else {
                if (entry.getStatus() == RetryEntry.statusRetry) {
                    reportEntry(entry);
                }
            }
        } else {
            reportEntry(entry);
        }
    }

    private void cacheEntry(String cleanURL, RetryEntry entry) {
        if (retryCache == null) {
            retryCache = new RetryCache(cacheSize);
        }
        // Caching under the cleaned URL is what lets retryRequest find the entry from the message
        // payload.
        retryCache.put(cleanURL, entry);
    }

    private void scheduleRetry(String cleanURL) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = cleanURL;
        handler.sendMessageDelayed(msg, retryDelayMs);
    }

    /**
     * @param status 定时器到点时为statusRetry，网络恢复时为statusDefault
     */
    private void retryRequest(String cleanURL, int status) {
        // The entry is removed from the cache before resending, so a concurrent sweep or timer for
        // the same key finds nothing cached.
        if (retryCache != null) {
            RetryEntry entry = retryCache.get(cleanURL);
            retryCache.remove(cleanURL);

            if (entry != null) {
                if (System.currentTimeMillis() <= entry.getCreateTime() + expireTimeMs) { // 如果未过期，重试
                    entry.setStatus(status);
                    // Held in retryEntries while the request is in flight, where submitRetry picks
                    // it up again.
                    retryEntries.put(cleanURL, entry);

                    String retryURL;
                    if (UrlUtils.getQueryParamCount(cleanURL) == 0) {
                        retryURL = cleanURL + "?" + retryReportParam;
                    } else {
                        retryURL = cleanURL + "&" + retryReportParam;
                    }

                    CampaignEx campaign = entry.getCampaign();
                    ClickReporter.retryClick(SdkController.getInstance().getContext(),
                            campaign, entry.getRequestId(),
                            retryURL, entry.isNeedDeepLink(),
                            entry.isPost(), entry.getRetryType());
                } else {
                    if (status != RetryEntry.statusDefault) {
                        reportEntry(entry);
                    }
                }
            } else {
                // A cache miss means the entry is already in flight. A timer tick then reschedules
                // only while the entry is unexpired and its count is strictly below maxRetryCount.
                entry = retryEntries.get(cleanURL);
                if (entry != null) {
                    if (System.currentTimeMillis() <= entry.getCreateTime() + expireTimeMs &&
                            entry.getRetryCount() < maxRetryCount &&
                            status != RetryEntry.statusDefault) {
                        scheduleRetry(cleanURL);
                    }
                }
            }
        }
    }
}
