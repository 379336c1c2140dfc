/*
 * Each job has a running state, followed by its success or error result.
 */
package pedicure.galeria;

/** What the playlist manager did last, or is doing now. */
public enum PlaylistManagerStatus {
    IDLE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED,
    ERROR_EXPANDING, ERROR_SAVING
}
