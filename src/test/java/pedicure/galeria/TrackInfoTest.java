/*
 * Tests the track info dialog of Radio193846 against a local status server, which is started once
 * for the class unless port 8765 already answers. Each test launches a fresh activity through Host
 * and opens the dialog by sending a group-6 context menu item for a playlist row. It then reads
 * the dialog's text views, where a hidden view counts as null. Some tests rewrite playlist uris to
 * reach the offline, pending and error paths, or seed Robolectric's metadata retriever for file
 * rows. The last test calls MetadataTask.parse directly.
 */
package pedicure.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set only when this class started the server itself, so the teardown never kills a server
     * that was already running.
     */
    private static Process station;

    /** The station stand-in, started as the README says, unless it is running already. */
    @BeforeClass
    public static void startStation() throws Exception {
        if (!listening(8765)) {
            station = new ProcessBuilder("python3", new File("stubs/station/station_server.py").getAbsolutePath())
                    .redirectErrorStream(true).start();
            // Polls up to 100 times at 50 ms, about five seconds; if the port still does not
            // answer, the tests run anyway and fail at their own connections.
            for (int i = 0; i < 100 && !listening(8765); i++) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopStation() {
        if (station != null) {
            station.destroy();
        }
    }

    /**
     * A successful TCP connect counts as listening; try-with-resources closes the probe socket at
     * once.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Host host;
    /**
     * Kept so the rotation test can recreate the activity; radio is reassigned after that because
     * the old instance is destroyed.
     */
    private ActivityController<Radio193846> controller;
    private Radio193846 radio;

    @Before
    public void setUp() {
        host = new Host();
        controller = host.launch(Radio193846.class);
        radio = controller.get();
    }

    /**
     * Opens info for the given row: the menu item's id is the row index and its group is 6. The
     * settle afterwards lets the loader finish and the result dialog show.
     */
    private void showInfo(int track) {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            // The listener closes the last one first. A device prepares a dialog each time it shows;
            // Robolectric's showDialog only when it creates one, so the closed one is dropped.
            ((android.support.v7.app.AlertDialog) open).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.settle();
            radio.removeDialog(2);
        }
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        radio.onContextItemSelected(item);
        host.settle();
    }

    /**
     * Reads a view from the most recent dialog and returns null when that view is hidden or gone,
     * so assertNull means the section was left out.
     */
    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed before returning,
     * so connecting to that port normally fails.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void theLiveStreamShowsTheStationBlockOrWithTheStationDownOnlyTitleAndDescription() throws Exception {
        // Opening the stream and reading one byte keeps one listener connected while the status is
        // fetched, which is why the block must show Listeners: 1; it disconnects only after the
        // dialog is shown.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        InputStream in = listener.getInputStream();
        in.read();
        showInfo(0);
        listener.disconnect();
        String title = shown(R.id.title_text);
        assertTrue(title, title.startsWith("Live station") && title.endsWith("Placeholder tone"));
        String block = shown(R.id.shoutcast_text);
        assertTrue(block, block.startsWith("Station online") && block.contains("Listeners: 1 (1 unique)")
                && block.contains("Maximum listeners: 32") && block.endsWith("Bitrate: 64 kbps"));
        assertEquals("The station's live stream", shown(R.id.description_text));

        // Pointing row 0 at a closed port makes the status request fail, so the dialog must show
        // the bare title and hide the station block.
        Radio193846_PlaylistManager.getPlaylist().getItem(0).uri = "http://localhost:" + freePort() + "/stream";
        showInfo(0);
        assertEquals("Live station", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("The station's live stream", shown(R.id.description_text));
    }

    @Test
    public void filesShowTheirOwnMetadataAndAnAssetThatCannotOpenSaysSo() {
        // An asset opened by file descriptor is keyed as asset@ plus its start offset, so the
        // metadata added below under that key reaches the packaged tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String remote = Radio193846_PlaylistManager.getPlaylist().getItem(1).uri;
        // The key is built from the row's own uri with empty headers, matching the data source the
        // retriever uses for that uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        showInfo(1);
        assertTrue(shown(R.id.title_text).endsWith("Remote Band"));

        try {
            // The offset comes from the packaged asset itself, so the key equals the one the
            // activity's descriptor produces.
            long offset = radio.getAssets().openFd("Radio193846/radio_playlist_683101_526938_193846/placeholder_tone.wav")
                    .getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
            // A bitrate of 64000 bits per second is shown as 64 kbps, as the block's ending is
            // checked below.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        showInfo(2);
        // The row name and the retrieved title are joined by a blank line: Packaged tone, two
        // newlines, then Tone.
        assertEquals("Packaged tone\n\nTone", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));

        // An asset that does not exist cannot be opened, so the description field must show the
        // error text.
        Radio193846_PlaylistManager.getPlaylist().getItem(2).uri = "missing.wav";
        showInfo(2);
        assertEquals("Could not get track info", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoaderAndRemovesTheDialog() throws Exception {
        // This socket is bound but never accepts or answers, so the status request stays pending
        // and the progress dialog is still up when it is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            Radio193846_PlaylistManager.getPlaylist().getItem(0).uri = "http://localhost:" + silent.getLocalPort() + "/stream";
            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(6);
            radio.onContextItemSelected(item);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            host.settle();
            assertFalse(progress.isShowing());
            // After the cancel, the activity must have dropped its loader and cleared its showing
            // flag.
            assertNull(Peek.get(radio, "trackInfoTask"));
            assertFalse((Boolean) Peek.get(radio, "showingTrackInfo"));
            // No result dialog may follow the cancel, so the latest dialog is still the progress
            // one.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }

    @Test
    public void aRotationKeepsTheDialogsContents() {
        showInfo(0);
        String title = shown(R.id.title_text);
        String block = shown(R.id.shoutcast_text);
        // recreate destroys and rebuilds the activity as a rotation does; the dialog must come
        // back showing, with the same title and block.
        radio = controller.recreate().get();
        host.settle();
        assertEquals(title, shown(R.id.title_text));
        assertEquals(block, shown(R.id.shoutcast_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theStatusPageIsParsedAndAnythingElseIsAnError() throws IOException {
        // The body holds seven comma-separated fields: current, online, peak, max, total, bitrate,
        // then the description, which takes the rest of the line so its own comma survives.
        StationInfo info = MetadataTask.parse("<html><body>3,1,7,32,5,128,Song, with a comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.totalListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getDescription());
        // Each page must throw IOException: one with only four fields, an HTML error page with no
        // status line, and one whose seven fields are not numbers.
        for (String page : new String[]{"3,1,7,32", "<html><head><title>404 Not Found</title></head><body>Not found</body></html>",
                "<html><body>a,b,c,d,e,f,g</body></html>"}) {
            try {
                MetadataTask.parse(page);
                throw new AssertionError("parsed " + page);
            } catch (IOException expected) {
                // Not the status line.
            }
        }
    }
}
