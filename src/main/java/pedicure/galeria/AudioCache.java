/*
 * Per-uri bookkeeping for downloaded audio: each source uri maps to a file name, an availability
 * flag, a status and a progress value, next to the directory the files go in. Status changes are
 * reported to the single listener that was set last.
 */
package pedicure.galeria;

/** Cached audio files, by the uri they were downloaded from. */
public interface AudioCache {
    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

    /** An entry whose file was downloaded and not deleted since. */
    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    void setFileName(String uri, String fileName);

    /** The cache directory plus the entry's file name. */
    String getTargetPath(String uri);

    String getCachedName(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setAvailable(String uri, boolean available);

    /** A file name unique to the uri. */
    String createFileName(String uri);

    void setStatusListener(StatusListener listener);
}
