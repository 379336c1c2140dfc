/*
 * Starts an activity. When no app can handle the intent, it shows the exception's message as a
 * long toast instead of letting the error end the screen.
 */
package pedicure.galeria;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/** Starts the screens the app opens from a list. */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
