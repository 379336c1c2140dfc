/*
 * A caller starts the loop by setting running and posting blinkRunnable to handler. Each tick
 * reposts itself after intervalMillis, and clearing running ends the loop at the next tick.
 */
package pedicure.galeria;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every interval, on the main thread, while running is set. */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500L;
    public boolean running;
    public final Runnable blinkRunnable;

    public Blinker(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
