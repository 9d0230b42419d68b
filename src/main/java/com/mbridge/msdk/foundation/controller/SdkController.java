/*
 * Process-wide holder for the application context and app id the SDK was started with. init must
 * run before getContext or getAppId, which give null until then.
 */
package com.mbridge.msdk.foundation.controller;

import android.content.Context;

/** Holds what the SDK was started with. */
public class SdkController {
    private static final SdkController instance = new SdkController();
    /**
     * The fields are volatile, so values that init sets on one thread are seen by other threads.
     */
    private volatile Context context;
    private volatile String appId;

    public static SdkController getInstance() {
        return instance;
    }

    /** Starts the SDK for an app id. */
    public void init(Context context, String appId) {
        // Keeping the application context means an activity passed in is not held. A null context
        // throws NullPointerException here.
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }
}
