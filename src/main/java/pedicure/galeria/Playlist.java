/*
 * Holds a screen's tracks, the index of the track now playing, and the shuffle and repeat modes
 * that advance and previous use to pick the next index. The current index starts at -1, meaning no
 * track, and getItem, getUri and getCurrentItem give null for any index outside the list. Shuffle
 * walks a random permutation of the indices that is kept until the number of tracks changes.
 * PlaylistExpander carries the settings for a playlist whose tracks come later and turns them into
 * one with build.
 */
package pedicure.galeria;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks of a screen, the current one, and the rules that choose the next. */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the listener asked for another track; AUTOMATIC: the current one ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public List<AudioItem> items = new ArrayList<AudioItem>();
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public PlaylistMode defaultMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Track indices in shuffled play order, made when shuffle first needs it. */
    public List<Integer> shuffleOrder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Asset folder the asset tracks' uris are relative to. */
    public String folder;
    public String fileName;
    public String ownerClass;
    public long timestamp;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * -1 means no track is current; setCurrentIndex stores any value without a range check.
     */
    private int currentIndex = -1;

    /** Whether playlists are kept in the app's files between launches, which needs the app's files folder. */
    public static boolean isSaved(Context context) {
        return context.getFilesDir() != null;
    }

    /**
     * Nothing to do: a playlist's fields hold their values as built or as read back from its file,
     * with no derived form to bring in line before two playlists are compared.
     */
    public static void normalize() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isIndexInPlaylist(int index) {
        return isValidIndex(index);
    }

    /** The same playlist of the same screen, whatever its tracks were refreshed to. */
    public boolean matches(Playlist other) {
        // Tracks, modes and the current index are not compared.
        return other != null && EqualityUtils.areEqual(ownerClass, other.ownerClass)
                && EqualityUtils.areEqual(folder, other.folder) && source == other.source;
    }

    /**
     * Moves to the next track and returns its index, or -1 when the playlist has ended (an
     * automatic advance past the last track with repeat off), leaving the current index as it was.
     * A manual advance always wraps around; repeat ONE_TRACK repeats only an automatic one.
     */
    public int advance(AdvanceType type) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Repeat ONE_TRACK keeps the same index only while a track is current; with none, it falls
        // through and advances normally.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example with 3 tracks and current index 2: an automatic advance with repeat OFF returns
        // -1. A manual advance, or repeat ALL_TRACKS, returns 0.
        boolean wrap = type == AdvanceType.MANUAL || repeatMode != RepeatMode.OFF;
        if (mode == PlaylistMode.SHUFFLE) {
            List<Integer> order = shuffleOrder();
            // indexOf gives -1 when no track is current, so the first advance starts at position
            // 0. With order [2, 0, 1] and current 1, position 3 wraps to 0 and index 2 plays.
            int position = order.indexOf(currentIndex) + 1;
            if (position >= count) {
                if (!wrap) {
                    return -1;
                }
                position = 0;
            }
            currentIndex = order.get(position);
        } else {
            int next = currentIndex + 1;
            if (next >= count) {
                if (!wrap) {
                    return -1;
                }
                next = 0;
            }
            currentIndex = next;
        }
        return currentIndex;
    }

    /** Moves to the track before the current one, wrapping around to the last, and returns its index. */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        if (mode == PlaylistMode.SHUFFLE) {
            List<Integer> order = shuffleOrder();
            // From the first position, or with no current track (indexOf -1 gives -2), this wraps
            // to the last entry of the order.
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? count - 1 : position);
        } else {
            // Index 0 or -1 wraps to the last track.
            currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
        }
        return currentIndex;
    }

    private List<Integer> shuffleOrder() {
        // The order is rebuilt and reshuffled only when it is missing or the track count has
        // changed, so it stays stable while the list keeps its size.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < size(); i++) {
                shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder);
        }
        return shuffleOrder;
    }

    /** Describes a playlist to build; the tracks may be filled in later, by the playlist manager. */
    public static class PlaylistExpander {

        public enum ExpanderState { INITIAL, CANCELLED, DONE }

        final Context context;
        public String fileName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode defaultMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public ExpanderState state = ExpanderState.INITIAL;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /** The expander's file name is the playlist's asset folder. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // The expander's list itself becomes the playlist's items; without one, the playlist
            // keeps its own empty list.
            if (items != null) {
                playlist.items = items;
            }
            playlist.fileName = fileName;
            playlist.folder = fileName;
            playlist.source = source;
            playlist.defaultMode = defaultMode;
            // The playlist starts in its default mode, with no current track.
            playlist.mode = defaultMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.timestamp = timestamp;
            return playlist;
        }
    }
}
