/*
 * Checks that on a 360dp-wide xxhdpi screen, 1080 px across, the app's resources report a density
 * that fits 375 dp into that width, and that ScreenAdapter.dpToPx converts with it.
 */
package com.fc.tjlib.base;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenAdapterTest {

    @Test
    public void screenIs375dpWide() {
        // 1080 px wide; YYApplication.getResources adapts the density
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(2.88f, m.density, 0.001f);
        assertEquals(2.88f, m.scaledDensity, 0.001f);
        // 1080 / 375 = 2.88, and 2.88 × 160 = 460.8, so the expected dpi drops the fraction;
        // dpToPx(290) is 835.2, expected as 835.
        assertEquals(460, m.densityDpi);
        assertEquals(1080, ScreenAdapter.dpToPx(375));
        assertEquals(835, ScreenAdapter.dpToPx(290));
    }
}
