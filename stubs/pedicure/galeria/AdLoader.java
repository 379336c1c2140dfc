/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad area
 * empty.
 */
package pedicure.galeria;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reload() {
    }
}
