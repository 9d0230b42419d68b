/*
 * Holds one global config item's value in a public, untyped field.
 */
package com.fyber.inneractive.sdk.config.global;

/** A global config item and its value. */
public class ConfigItem {
    public Object value;
}
