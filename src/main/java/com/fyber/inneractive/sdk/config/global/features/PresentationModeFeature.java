/*
 * Feature, named by a looked-up string, that turns stored presentation_mode text into a
 * PresentationMode enum and falls back to FullScreen. copy builds a fresh instance and fills it
 * through copyInto.
 */
package com.fyber.inneractive.sdk.config.global.features;

import support.strings.StringLookup;

import java.util.Locale;

public final class PresentationModeFeature extends FeatureBase {
    public PresentationModeFeature() {
        super(StringLookup.get(113));
    }

    @Override
    public final FeatureBase copy() {
        PresentationModeFeature feature = new PresentationModeFeature();
        this.copyInto(feature);
        return feature;
    }

    public final PresentationMode getPresentationMode() {
        String mode = this.getStringValue("presentation_mode", null);
        if(mode != null) {
            for(PresentationMode candidate : PresentationMode.values()) {
                // Lowercasing with Locale.US keeps the match case-insensitive and independent of
                // the device locale, such as Turkish dotted-I rules.
                if(mode.toLowerCase(Locale.US).equals(candidate.value.toLowerCase(Locale.US))) {
                    return candidate;
                }
            }
        }

        // Unknown or missing mode falls back to full screen
        return PresentationMode.FullScreen;
    }
}
