/*
 * Keeps one SettingConfig per app id in a process-wide map. Saving again for an app id replaces
 * its settings.
 */
package com.mbridge.msdk.setting;

import java.util.concurrent.ConcurrentHashMap;

/** The settings of each app id. */
public class SettingManager {
    private static final SettingManager instance = new SettingManager();
    private final ConcurrentHashMap<String, SettingConfig> settings = new ConcurrentHashMap<>();

    public static SettingManager getInstance() {
        return instance;
    }

    public void saveSetting(String appId, SettingConfig setting) {
        // ConcurrentHashMap rejects null, so a null appId or setting throws NullPointerException.
        settings.put(appId, setting);
    }

    /** The stored settings of appId, else the defaults. */
    public SettingConfig getSetting(String appId) {
        // The null check is needed because ConcurrentHashMap.get(null) throws. A null appId, as
        // before SdkController.init, gets the defaults.
        SettingConfig setting = appId == null ? null : settings.get(appId);
        // The defaults are built on each call and not stored, so a later saveSetting still takes
        // effect.
        return setting != null ? setting : new SettingConfig();
    }
}
