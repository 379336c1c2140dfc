/*
 * Hands a uri string to MediaMetadataRetriever and turns its tags into StationInfo through the
 * shared fromMetadata. It runs as a TrackInfoTask, so failures reach the listener as onError.
 */
package pedicure.galeria;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a track at a uri, such as a remote file. */
public class TrackInfoLoader extends TrackInfoTask<String> {

    public TrackInfoLoader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StationInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Passing a header map selects the overload that can read network uris; no extra headers
        // are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
        return fromMetadata(retriever);
    }
}
