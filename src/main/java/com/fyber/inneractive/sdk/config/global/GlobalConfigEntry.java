/*
 * Config item carrying a label and a priority alongside its inherited value.
 */
package com.fyber.inneractive.sdk.config.global;

import support.strings.StringLookup;

public final class GlobalConfigEntry extends ConfigItem {
    public String label;
    public int priority;

    @Override
    public final String toString() {
        // The pattern comes from StringLookup by index, and its arguments are passed in the order
        // label, priority, value.
        return String.format(StringLookup.get(464), this.label, this.priority, this.value);
    }
}
