/*
 * Plain holder of the counts and description that a track's source reports. Its fields are filled
 * in by the loaders, and one shared instance stands for nothing known.
 */
package pedicure.galeria;

/** What a station's server, or a file's own metadata, tells of a track. */
public class StationInfo {

    private static final StationInfo EMPTY = new StationInfo();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /**
     * Package-private so only same-package loaders set it; it starts empty rather than null.
     */
    String description = "";

    /** The one shared instance that stands for no information. */
    public static StationInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or for a file what its tags name. */
    public String getDescription() {
        return description;
    }
}
