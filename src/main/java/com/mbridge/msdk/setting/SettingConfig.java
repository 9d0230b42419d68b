/*
 * Holds an app id's click-retry settings as fixed values: the retry limit, the interval between
 * retries, how long an entry lives, and one switch for each retry group. Instances are built once
 * and then only read, through SettingManager.
 */
package com.mbridge.msdk.setting;

/** An app id's click-retry settings; interval and expiry are in seconds. */
public class SettingConfig {
    /**
     * The most retries one click gets; the default is 3.
     */
    private final int clickRetryMaxCount;
    private final int clickRetryInterval;
    private final int clickRetryExpireTime;
    /**
     * The group switches: the tests turn a group off with 0 and on with 1.
     */
    private final int groupARetrySwitch;
    private final int groupBRetrySwitch;

    /** The defaults: 3 retries, a 10 s interval, a 10 min expiry, both groups on. */
    public SettingConfig() {
        // 10 * 60 = 600 s, which is ten minutes.
        this(3, 10, 10 * 60, 1, 1);
    }

    public SettingConfig(int clickRetryMaxCount, int clickRetryInterval, int clickRetryExpireTime,
                         int groupARetrySwitch, int groupBRetrySwitch) {
        this.clickRetryMaxCount = clickRetryMaxCount;
        this.clickRetryInterval = clickRetryInterval;
        this.clickRetryExpireTime = clickRetryExpireTime;
        this.groupARetrySwitch = groupARetrySwitch;
        this.groupBRetrySwitch = groupBRetrySwitch;
    }

    public int getClickRetryMaxCount() {
        return clickRetryMaxCount;
    }

    public int getClickRetryInterval() {
        return clickRetryInterval;
    }

    public int getClickRetryExpireTime() {
        return clickRetryExpireTime;
    }

    public int getGroupARetrySwitch() {
        return groupARetrySwitch;
    }

    public int getGroupBRetrySwitch() {
        return groupBRetrySwitch;
    }
}
