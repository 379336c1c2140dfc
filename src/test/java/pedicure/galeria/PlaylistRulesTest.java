/*
 * Checks Playlist navigation and matching, and the AudioItem and TimeFormatter helpers, on
 * playlists built straight from a PlaylistExpander filled with asset tracks, with no screen or
 * service involved. advance and previous return the index they move to, and advance returns -1
 * when playback should end.
 */
package pedicure.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static AudioItem track(String uri, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        // The title is the uri, so the tracks differ by uri alone.
        builder.title = uri;
        builder.type = type;
        return builder.build();
    }

    private static Playlist playlist(int count, Playlist.RepeatMode repeat, Playlist.PlaylistMode mode) {
        // Built with a null context and its items set by hand, so build here relies only on the
        // expander's fields.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.items = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            expander.items.add(track("t" + i + ".wav", AudioItem.TrackType.ASSET));
        }
        expander.fileName = "folder";
        expander.ownerClass = "Owner";
        expander.repeatMode = repeat;
        expander.defaultMode = mode;
        return expander.build();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        // Repeat OFF at the last index: an automatic advance returns -1 and leaves the index at 2,
        // a manual one wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(-1, off.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, off.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, off.previous());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 only when the track ends on its own; a manual advance still
        // moves on to 2.
        assertEquals(1, one.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, one.advance(Playlist.AdvanceType.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertEquals(0, all.advance(Playlist.AdvanceType.AUTOMATIC));
        // An empty playlist returns -1 even under ALL_TRACKS, since there is no index to wrap to.
        assertEquals(-1, playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL)
                .advance(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenEndsOrWraps() {
        Playlist shuffled = playlist(5, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SHUFFLE);
        Set<Integer> played = new HashSet<>();
        // Five automatic advances visit all five indices exactly once, and the sixth returns -1
        // because repeat is OFF.
        for (int i = 0; i < 5; i++) {
            played.add(shuffled.advance(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(5, played.size());
        assertEquals(-1, shuffled.advance(Playlist.AdvanceType.AUTOMATIC));
        int last = shuffled.getCurrentIndex();
        int previous = shuffled.previous();
        // previous steps back to the index at shuffle position 3, the one played before the last
        // at position 4.
        assertEquals(shuffled.shuffleOrder.get(3), Integer.valueOf(previous));
        shuffled.setCurrentIndex(last);
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // After switching to ALL_TRACKS, advancing from the last shuffled track wraps to the first
        // index in shuffleOrder.
        assertEquals(shuffled.shuffleOrder.get(0), Integer.valueOf(shuffled.advance(Playlist.AdvanceType.AUTOMATIC)));
    }

    @Test
    public void matchesIsTheSamePlaylistWhateverItsTracks() {
        Playlist a = playlist(3, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        Playlist b = playlist(1, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE);
        // matches ignores track count, repeat and mode; changing ownerClass makes it false, and
        // null is never a match.
        assertTrue(a.matches(b));
        b.ownerClass = "Other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));
        // Valid indices run from 0 to size - 1, here 0 to 2.
        assertTrue(a.isValidIndex(2) && !a.isValidIndex(3) && !a.isValidIndex(-1));
    }

    @Test
    public void tracksAreTheSameByTheirNormalizedUri() {
        // normalize trims the spaces, decodes %20 and drops the trailing slash; null becomes an
        // empty string.
        assertEquals("http://host/a b", AudioItem.normalize(" http://host/a%20b/ "));
        assertEquals("", AudioItem.normalize(null));
        // The URIs match although their case and the trailing slash differ, so isSameTrack
        // compares normalized URIs without regard to case.
        assertTrue(AudioItem.isSameTrack(track("HTTP://Host/A.wav", AudioItem.TrackType.REMOTE_FILE),
                track("http://host/a.wav/", AudioItem.TrackType.REMOTE_FILE)));
        assertFalse(AudioItem.isSameTrack(track("a.wav", AudioItem.TrackType.ASSET), null));
        assertFalse(AudioItem.isSameTrack(track("a.wav", AudioItem.TrackType.ASSET),
                track("b.wav", AudioItem.TrackType.ASSET)));
    }

    @Test
    public void timesAreFormattedAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // A negative time shows as 0:00, 65999 ms drops its fraction to 65 s and shows as 1:05,
        // and 3661000 ms adds an hours field, 1:01:01.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
