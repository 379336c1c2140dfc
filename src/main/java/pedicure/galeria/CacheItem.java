/*
 * A mutable record per cached uri. A new item has status NONE, an empty file name, progress 0 and
 * its file marked as not on disk.
 */
package pedicure.galeria;

/** One entry of the audio cache. */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file is on disk. */
    public boolean available;
    public Status status = Status.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
