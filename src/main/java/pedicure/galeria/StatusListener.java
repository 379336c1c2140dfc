/*
 * Callback through which each cache entry's new status is reported by uri.
 */
package pedicure.galeria;

/** Hears each change of a cache entry's status. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
