/*
 * Checks how Radio193846_PlaylistManager loads, expands, saves and reports its playlist when a
 * Radio193846 screen is launched through Host. The tests read the broadcast actions the app sent
 * and the JSON file in the app's files directory. setUp gives each test a fresh Host and that
 * file's path, and saveEarlierPlaylist writes a one-track playlist stamped a chosen age back, so a
 * launch takes the load path or the expand path. Row text carries a leading ▶ and space for the
 * current track.
 */
package pedicure.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * 86,400,000 ms; tests save playlists one minute inside or outside this age to land on each
     * side of the freshness rule.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Host host;
    private File file;

    @Before
    public void setUp() {
        host = new Host();
        file = new File(host.app.getFilesDir(), "Radio193846_playlist.json");
    }

    private static String row(Radio193846 radio, int position) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // getChildAt indexes the views that are laid out, so a position matches an adapter
        // position only while the list sits unscrolled at the top.
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Strips the shared prefix so that assertions compare bare names such as
            // PLAYLIST_LOADED; an action without that prefix is kept whole.
            actions.add(intent.getAction().replace("pedicure.galeria.Radio193846.PlaylistManager.broadcast.", ""));
        }
        return actions;
    }

    /** A saved playlist as an earlier launch left it, stamped the given time ago. */
    private void saveEarlierPlaylist(long age) throws Exception {
        // A playlist expanded from the app's own sources, whose owner, folder and items are then
        // replaced to look like a saved one with a single asset track.
        Playlist saved = new Playlist.PlaylistExpander(host.app).build();
        saved.ownerClass = Radio193846.class.getName();
        saved.folder = saved.fileName = "Radio193846/radio_playlist_683101_526938_193846";
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "placeholder_tone.wav";
        builder.title = "Saved tone";
        builder.type = AudioItem.TrackType.ASSET;
        saved.items.add(builder.build());
        // For example, an age of DAY - 60000 stamps it 23 h 59 min ago, which the later-launch
        // test expects to still count as fresh.
        saved.timestamp = System.currentTimeMillis() - age;
        Radio193846_PlaylistManager.write(saved, file);
    }

    @Test
    public void aFirstLaunchExpandsThePlaylistAndSavesIt() throws Exception {
        Radio193846 radio = host.launch(Radio193846.class).get();
        // containsAll ignores order and any other broadcasts, so only the presence of both actions
        // is checked.
        assertTrue(broadcasts().containsAll(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED")));
        assertEquals("\u25B6 Live station", row(radio, 0));
        Playlist saved = Radio193846_PlaylistManager.read(file);
        // An expanded playlist holds three tracks, and the packaged one is last at index 2.
        assertEquals(3, saved.size());
        assertEquals("Packaged tone", saved.getItem(2).title);
    }

    @Test
    public void aLaterLaunchWithinADayLoadsTheSavedPlaylistAndWritesItBack() throws Exception {
        saveEarlierPlaylist(DAY - 60000);
        long written = file.lastModified();
        // The sleep of more than a second makes the rewritten file's lastModified differ from the
        // earlier write, even where the file system keeps only whole seconds.
        Thread.sleep(1100);
        Radio193846 radio = host.launch(Radio193846.class).get();
        assertTrue(broadcasts().containsAll(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED")));
        assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals("\u25B6 Saved tone", row(radio, 0));
        assertTrue(file.lastModified() > written);
    }

    @Test
    public void aPlaylistOlderThanADayOrUnreadableIsExpandedAgain() throws Exception {
        saveEarlierPlaylist(DAY + 60000);
        Radio193846 radio = host.launch(Radio193846.class).get();
        // substring(2) drops the two-character current-track marker, so the test checks only which
        // track heads the list.
        assertEquals("Live station", row(radio, 0).substring(2));
        assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));

        // Overwrites the file with truncated JSON so that the next launch must fail to read it and
        // fall back to expanding.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"items\": [".getBytes());
        }
        // Clearing here keeps the first launch's PLAYLIST_EXPANDED from satisfying the check after
        // the second launch.
        shadowOf(host.app).clearBroadcastIntents();
        host.launch(Radio193846.class);
        assertTrue(broadcasts().containsAll(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED")));
        assertEquals(3, Radio193846_PlaylistManager.read(file).size());
    }

    @Test
    public void refreshShowsTheSpinnerReplacesTheListAndKeepsThePlayerInStep() {
        Radio193846 radio = host.launch(Radio193846.class).get();
        AudioService player = host.service(AudioService.class);
        // Moving the player to index 1 before refreshing lets the test show that the refreshed
        // playlist keeps the current index and the playing state.
        player.onStartCommand(new Intent(AudioService.ACTION_NEXT), 0, 0);
        host.settle();
        Playlist before = player.getPlaylist();
        // Fetched before the selection so the test holds the same MenuItem whose action view the
        // refresh expands.
        MenuItem refresh = Peek.get(radio, "refreshMenuItem");
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The spinner is shown right away, before any loading runs; it is gone only after settle
        // lets the refresh finish.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
        // The refresh swaps in a new Playlist object and hands that same object to both the
        // adapter and the player.
        assertNotSame(before, adapter.playlist);
        assertSame(adapter.playlist, player.getPlaylist());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, player.getPlaylist().state);
        assertEquals("\u25B6 Remote tone", row(radio, 1));
    }

    @Test
    public void leavingSavesAndComingBackLoadsTheSavedPlaylist() throws IOException {
        ActivityController<Radio193846> controller = host.launch(Radio193846.class);
        // Deleting the file after launch means its existence below can only come from the save on
        // stop.
        file.delete();
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistManagerStatus.SAVED, Radio193846_PlaylistManager.readStatus(host.app));
        assertTrue(file.exists());
        shadowOf(host.app).clearBroadcastIntents();
        controller.restart().resume();
        host.settle();
        assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
    }

    @Test
    public void aPlaylistReadsBackFromItsFileAsItWasWritten() throws Exception {
        // Five seconds old, well inside a day, so the file reads back as written.
        saveEarlierPlaylist(5000);
        Playlist first = Radio193846_PlaylistManager.read(file);
        first.setCurrentIndex(0);
        first.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Radio193846_PlaylistManager.write(first, file);
        Playlist again = Radio193846_PlaylistManager.read(file);
        // Tracks are compared with equals across the write and the read, along with the timestamp,
        // index and repeat mode that were set.
        assertEquals(first.items, again.items);
        assertEquals(first.timestamp, again.timestamp);
        assertEquals(0, again.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.repeatMode);
        assertTrue(first.matches(again));
    }

    @Test
    public void loadingCoversExpandingAndSavingIsItsOwnState() {
        // Forcing the private static status shows that EXPANDING also counts as loading, while
        // SAVING counts as neither loading nor expanding.
        Peek.setStatic(Radio193846_PlaylistManager.class, "status", PlaylistManagerStatus.EXPANDING);
        assertTrue(Radio193846_PlaylistManager.isLoading(host.app) && Radio193846_PlaylistManager.isExpanding(host.app));
        Peek.setStatic(Radio193846_PlaylistManager.class, "status", PlaylistManagerStatus.LOADING);
        assertTrue(Radio193846_PlaylistManager.isLoading(host.app));
        assertFalse(Radio193846_PlaylistManager.isExpanding(host.app) || Radio193846_PlaylistManager.isSaving(host.app));
        Peek.setStatic(Radio193846_PlaylistManager.class, "status", PlaylistManagerStatus.SAVING);
        assertTrue(Radio193846_PlaylistManager.isSaving(host.app));
        assertFalse(Radio193846_PlaylistManager.isLoading(host.app));
        // Puts the static status back so the forced value does not stay behind after the test.
        Peek.setStatic(Radio193846_PlaylistManager.class, "status", PlaylistManagerStatus.IDLE);
    }
}
