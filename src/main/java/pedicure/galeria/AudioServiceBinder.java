/*
 * Bound clients unwrap the service through serviceReference, whose get() returns null once the
 * service has been collected.
 */
package pedicure.galeria;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference is weak so the binder keeps no service alive. */
public class AudioServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
