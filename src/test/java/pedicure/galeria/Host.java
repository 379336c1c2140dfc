/*
 * Builds each of the app's services once under Robolectric and wires the screen's bind intents so
 * that binding returns each service's own binder. It then runs the main looper and hand-delivers
 * every started-service intent until a run of quiet passes. Tests make one Host each, launch
 * screens through it so the looper and services have settled before they assert, and reach
 * services through service(). trackMillis is static and outlives a Host, so a test that shortens
 * it must set it back.
 */
package pedicure.galeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host's part under Robolectric: creates the app's services, registers their binders,
 * hands each intent the app starts to the service it names, and runs the loopers until all is quiet.
 */
final class Host {

    /**
     * settle looks each started intent up by class name in services, so a service that is not
     * listed here has no entry there and its start fails on a null service.
     */
    static final Class<?>[] SERVICES = {AudioService.class, AudioCacheService.class, FileDownloader.class,
            AudioCacheSaver.class, AudioCacheLoader.class, Radio193846_PlaylistManager.class, SetRingtoneService.class};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, the same string that a started intent's component
     * returns from getClassName.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Raised before each delivery, so start ids passed to onStartCommand begin at 1 and keep
     * rising for the Host's whole life.
     */
    private int startId;

    /** How long every track plays, as the device's player would find it. */
    static int trackMillis = 120000;

    @SuppressWarnings({"unchecked", "rawtypes"})
    Host() {
        // The lambda reads trackMillis each time a player looks up a source rather than once here,
        // so a later change to trackMillis reaches tracks prepared after it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        for (Class cls : SERVICES) {
            // The services are created but not started here; onStartCommand reaches them only from
            // settle, when the app starts them.
            services.put(cls.getName(), (Service) Robolectric.buildService(cls).create().get());
        }
        // The intents the radio screen binds with.
        bind(AudioService.class, "pedicure.galeria.audio.action.START");
        bind(AudioService.class, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, "pedicure.galeria.AudioCache.action.START");
    }

    private void bind(Class<?> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // onBind runs once per action here, so every bind the app makes with a matching intent
        // gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                services.get(cls.getName()).onBind(intent));
    }

    /** Starts a screen as the launcher does and lets everything it asks for run. */
    <T extends android.app.Activity> ActivityController<T> launch(Class<T> screen) {
        // setup takes the screen through create, start and resume before settle runs what those
        // callbacks posted or started.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T> T service(Class<T> cls) {
        return (T) services.get(cls.getName());
    }

    /** Runs until nothing is started, posted or broadcast for a while, or the time is up. */
    void settle() {
        // The eight-second cap is wall-clock time, not looper time, so work that keeps arriving
        // cannot hold a test forever.
        long end = System.currentTimeMillis() + 8000;
        // Counts consecutive passes that found nothing to do; ten are needed, each with a 20 ms
        // sleep, so settling ends only after about 200 ms of quiet, and any busy pass resets the
        // count.
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            // Checked before idle so that tasks this pass is about to run still count as activity.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric records startService calls instead of running them, so this loop
            // delivers each one and idles after it, because onStartCommand may post tasks or start
            // further services.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                Service service = services.get(started.getComponent().getClassName());
                service.onStartCommand(started, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends settling at once, without waiting for quiet.
                    return;
                }
            }
        }
    }
}
