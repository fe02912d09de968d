/*
 * Boots the app under Robolectric so Glide initialises from the application context, then checks
 * that the decode format Glide ends up with is ARGB_8888, which the test name ties to a module
 * declared in the manifest.
 */
package com.cynelia.alquranterjemahaudio;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        // Glide 3 decodes as RGB_565 unless a module says otherwise
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private field is read by reflection, so this test depends on Glide keeping that
        // field name.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
