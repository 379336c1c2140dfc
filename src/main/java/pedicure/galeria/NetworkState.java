/*
 * Answers whether the device has a connected network, and whether that network is also unmetered.
 * It reaches the connectivity service through the process's current Application, found by
 * reflection, so callers need no Context.
 */
package pedicure.galeria;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network, as the app's process sees it. */
public final class NetworkState {

    private NetworkState() {
    }

    private static ConnectivityManager connectivity() {
        try {
            // The process's application, which the platform keeps from the app's start on.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app != null ? (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        } catch (ReflectiveOperationException e) {
            // If the reflective lookup fails, both checks report no network.
            return null;
        }
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** A network is connected and downloads on it cost nothing extra (it is not metered). */
    public static boolean canDownload() {
        ConnectivityManager manager = connectivity();
        // The service is looked up once more inside isAvailable; a missing service gives false.
        return isAvailable() && manager != null && !manager.isActiveNetworkMetered();
    }
}
