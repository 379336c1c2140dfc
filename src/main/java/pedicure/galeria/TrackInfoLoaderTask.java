/*
 * Reads metadata from an asset file descriptor's byte range, so a track packed inside the app can
 * be read in place.
 */
package pedicure.galeria;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a packaged asset's own metadata. */
public class TrackInfoLoaderTask extends TrackInfoTask<AssetFileDescriptor> {

    public TrackInfoLoaderTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StationInfo load(AssetFileDescriptor fd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromMetadata(retriever);
        } finally {
            // The descriptor is closed whether or not reading succeeds, so the task owns it once
            // it is passed to execute.
            fd.close();
        }
    }
}
