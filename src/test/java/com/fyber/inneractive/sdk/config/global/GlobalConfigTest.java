/*
 * Tests how PresentationModeFeature reads its presentation_mode value, how its copy behaves, and
 * what GlobalConfigEntry.toString gives. Values go in through FeatureBase.setValue, the same path
 * the config reader uses.
 */
package com.fyber.inneractive.sdk.config.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fyber.inneractive.sdk.config.global.features.FeatureBase;
import com.fyber.inneractive.sdk.config.global.features.PresentationMode;
import com.fyber.inneractive.sdk.config.global.features.PresentationModeFeature;

import org.junit.Test;

public class GlobalConfigTest {

    private static PresentationModeFeature featureWithMode(String mode) {
        PresentationModeFeature feature = new PresentationModeFeature();
        feature.setValue("presentation_mode", mode);
        return feature;
    }

    @Test
    public void getPresentationModeMatchesTheStoredValueIgnoringCase() {
        // WINDOWED matches Windowed although the case differs.
        assertEquals(PresentationMode.Windowed, featureWithMode("WINDOWED").getPresentationMode());
        // An unknown value and a missing one both fall back to FullScreen.
        assertEquals(PresentationMode.FullScreen, featureWithMode("sideways").getPresentationMode());
        assertEquals(PresentationMode.FullScreen, new PresentationModeFeature().getPresentationMode());
    }

    @Test
    public void copyKeepsTheValues() {
        // copy is expected to give a PresentationModeFeature that keeps the values, as copyInto
        // carries them.
        FeatureBase copy = featureWithMode("Windowed").copy();

        assertTrue(copy instanceof PresentationModeFeature);
        assertEquals(PresentationMode.Windowed, ((PresentationModeFeature) copy).getPresentationMode());
    }

    @Test
    public void toStringFormatsThroughTheSuppliedPattern() {
        // toString takes its pattern from this system property. The property stays set for later
        // tests in the same JVM.
        System.setProperty("support.strings.464", "%s #%d = %s");
        GlobalConfigEntry entry = new GlobalConfigEntry();
        entry.label = "timeout";
        entry.priority = 2;
        entry.value = 30;

        // The pattern %s #%d = %s, filled with label, priority and value, gives timeout #2 = 30.
        assertEquals("timeout #2 = 30", entry.toString());
    }
}
