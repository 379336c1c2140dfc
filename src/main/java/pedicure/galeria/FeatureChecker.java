/*
 * Reports true only on platforms below ECLAIR, where the wallpaper features cannot run.
 */
package pedicure.galeria;

import android.os.Build;

/** Platform features the screens depend on. */
public final class FeatureChecker {

    private FeatureChecker() {
    }

    /** WallpaperManager, which every wallpaper path ends in, exists from API 5 on. */
    public static boolean isWallpaperDisabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
