/*
 * Lists the two presentation modes, each paired with a lowercase string value.
 */
package com.fyber.inneractive.sdk.config.global.features;

public enum PresentationMode {
    FullScreen("full_screen"),
    Windowed("windowed");

    public final String value;

    PresentationMode(String value) {
        this.value = value;
    }
}
