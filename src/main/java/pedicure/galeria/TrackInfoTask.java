/*
 * Base for the track info loaders: subclasses supply load for their kind of source. This class
 * runs load on the background thread, keeps the source and any exception in fields, and reports on
 * the main thread. A null result, whether from an exception or from load itself, becomes onError
 * with the source as text; cancellation goes to onCancel instead. fromMetadata is the shared way
 * subclasses turn a retriever's tags into StationInfo.
 */
package pedicure.galeria;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads a track's information in the background and tells the listener the outcome: the info, an
 * error with the failed source, or a cancel.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StationInfo> {

    private final TrackInfoListener listener;
    private P source;
    private Exception error;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final StationInfo doInBackground(P... params) {
        // Only the first parameter is used; it is kept for the error report.
        source = params[0];
        try {
            // Any exception, checked or not, is caught, so the outcome always reaches the
            // listener.
            return load(source);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    protected abstract StationInfo load(P source) throws Exception;

    @Override
    protected void onPostExecute(StationInfo info) {
        if (info != null) {
            listener.onLoaded(info);
        } else {
            // String.valueOf turns a null source into the text null; error stays null when load
            // returned null without throwing.
            listener.onError(String.valueOf(source), error);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancel();
    }

    /** Reads a file's own tags: title, artist, album and year make the description. */
    static StationInfo fromMetadata(MediaMetadataRetriever retriever) {
        try {
            StationInfo info = new StationInfo();
            // A file whose metadata could be read counts as online.
            info.online = 1;
            StringBuilder description = new StringBuilder();
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int key : keys) {
                String value = retriever.extractMetadata(key);
                if (value != null && value.length() > 0) {
                    // Joins the non-empty tags with commas in key order; e.g. title Song, no
                    // artist, album Tape, year 1999 gives Song, Tape, 1999.
                    description.append(description.length() > 0 ? ", " : "").append(value);
                }
            }
            info.description = description.toString();
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever reports bits per second, so dividing by 1000 gives kbps, e.g. 128000
            // becomes 128. A non-numeric value throws NumberFormatException after the release
            // below, which doInBackground reports as an error.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        } finally {
            try {
                // Released in finally so the retriever is freed on every path; fromMetadata
                // therefore owns the retriever it is given.
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }
}
