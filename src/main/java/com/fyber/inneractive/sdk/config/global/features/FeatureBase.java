/*
 * Keeps a feature's string values in a map keyed by name. The config reader fills the map through
 * setValue, and getStringValue reads it back with a fallback. Subclasses implement copy and can
 * use copyInto to carry the values over.
 */
package com.fyber.inneractive.sdk.config.global.features;

import java.util.HashMap;
import java.util.Map;

/** A named feature of the global config, holding its values by key. */
public abstract class FeatureBase {
    public final String name;
    private final Map<String, String> values = new HashMap<>();

    public FeatureBase(String name) {
        this.name = name;
    }

    public abstract FeatureBase copy();

    /** Gives other this feature's values. */
    public final void copyInto(FeatureBase other) {
        // Keys already in other are overwritten, and its other keys stay.
        other.values.putAll(this.values);
    }

    /** Where the config reader puts each value of this feature. */
    public final void setValue(String key, String value) {
        this.values.put(key, value);
    }

    public final String getStringValue(String key, String defaultValue) {
        String value = this.values.get(key);
        // A missing key gives defaultValue, and so does a key set to null, because HashMap stores
        // null values.
        return value != null ? value : defaultValue;
    }
}
