/*
 * Static lookups the screens lay out by: the screen size class, the app's icon and the app's
 * label.
 */
package pedicure.galeria;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/** Facts about the screen and the app that the screens lay themselves out by. */
public final class ActivityLayoutHelper {

    private ActivityLayoutHelper() {
    }

    /** The screen's size class, one of Configuration.SCREENLAYOUT_SIZE_*. */
    public static int getLayoutStyle(Activity activity) {
        // Masking drops screenLayout's long-screen and direction bits, leaving a value comparable
        // with the SCREENLAYOUT_SIZE_* constants.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getIconRes(Activity activity) {
        // The application's icon resource id from the manifest, 0 when none is set.
        return activity.getApplicationInfo().icon;
    }

    /** The station is the app itself: its name is the app's label. */
    public static String getStationName(Context context, int iconRes) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
