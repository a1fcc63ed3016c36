/*
 * adaptDensity overwrites the density values of the given Resources' display metrics, and dpToPx
 * reuses the density it stored.
 */
package com.fc.tjlib.base;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scales the density so the screen is always designWidth dp wide.
 */
public class ScreenAdapter {

    private static float density;

    public static void adaptDensity(Resources resources, int designWidth) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, 1080 pixels over a design width of 360 gives density 3.0, so densityDpi
        // becomes 3.0 × 160 = 480.
        density = metrics.widthPixels * 1.0f / designWidth;
        metrics.density = density;
        metrics.scaledDensity = density * resources.getConfiguration().fontScale;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int dpToPx(float dp) {
        // Uses the system density until adaptDensity has run, and +0.5 rounds to nearest, e.g. 10
        // dp at 2.75 gives 27.5 + 0.5, truncated to 28.
        float scale = density > 0 ? density : Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
