/*
 * Callbacks that TrackInfoTask calls on the main thread, one per load.
 */
package pedicure.galeria;

/** Hears how loading a track's information ended. */
public interface TrackInfoListener {
    void onLoaded(StationInfo info);

    void onCancel();

    void onError(String uri, Exception e);
}
