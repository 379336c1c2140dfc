/*
 * Reads the stream type stored under STREAM_TYPE, defaulting to STREAM; a stored name that matches
 * no StreamType makes valueOf throw.
 */
package pedicure.galeria;

import android.content.Context;

/** The listener's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("pedicure.galeria.AudioActivity", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
