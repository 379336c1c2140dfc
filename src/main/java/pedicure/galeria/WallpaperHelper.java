/*
 * Static checks that decide how a wallpaper is set. The chooser check depends on the running
 * platform level, and runFallback launches the system's wallpaper picker through a chooser.
 */
package pedicure.galeria;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

/** Chooses how a wallpaper is set on devices where the set-as chooser is not the usual way. */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /** Android 2.3 and older set the asset stream directly; later releases use the chooser. */
    public static boolean isChooserRequired() {
        // True on API level 9 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Where no app answers the set-as chooser, the system's own picker is missing too, so the
     * app has no other screen to hand over to: the asset stream goes straight to WallpaperManager.
     */
    public static boolean hasFallback() {
        return false;
    }

    /** Opens the system's wallpaper picker; returns false when the device has none. */
    public static boolean runFallback(Activity activity) {
        try {
            // The set-wallpaper intent is wrapped in a chooser with no title; if nothing can start
            // it, startActivity throws ActivityNotFoundException, which becomes false.
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
