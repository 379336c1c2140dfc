/*
 * Drives the Radio193846 screen through Host the way a user would, with clicks, menu and context
 * items and list rows, then checks the AudioService state, rows, texts and toasts that result.
 * setUp resets Host.trackMillis, builds a Host, launches the screen and keeps the player service.
 * Each helper settles afterwards so assertions see any service starts and posted work. idleFor
 * moves the main looper's clock forward, which is how tests let playback time pass and tracks
 * reach their end.
 */
package pedicure.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private Host host;
    private ActivityController<Radio193846> screen;
    private Radio193846 radio;
    private AudioService player;

    @Before
    public void setUp() {
        // Reset before the Host reads it, because the shuffle test shortens tracks to one second
        // and the static value would otherwise carry over.
        Host.trackMillis = 120000;
        host = new Host();
        screen = host.launch(Radio193846.class);
        radio = screen.get();
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        radio.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private void contextItem(int group, int track) {
        // The item id is the track position and the group picks the action; for example,
        // contextItem(4, 2) shares track 2 alone.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        radio.onContextItemSelected(item);
        host.settle();
    }

    private void idleFor(long millis) {
        // Runs the tasks falling due within that span of looper time, then settle delivers any
        // services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String row(int position) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    @Test
    public void opensWithThePlaylistAndPlaysTheFirstTrackWithTheTimeTicking() {
        assertEquals("Radio", radio.getTitle().toString());
        assertEquals(3, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals("\u25B6 Live station", row(0));
        assertEquals("Remote tone", row(1));
        assertEquals("Live station", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        idleFor(3500);
        // 3500 ms of ticking shows as 0:03, because the seconds are truncated.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pausedTheTimeBlinksAndPlayResumes() {
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        idleFor(500);
        // Half a second later the time's visibility has flipped, which is the blink while paused;
        // resuming leaves it visible.
        assertTrue(time.getVisibility() != before);
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopNextPreviousARowAndTheMenuStopDriveThePlayer() {
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertTrue(shown(R.id.play));
        // Stopping clears the track title.
        assertEquals("", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Remote tone", player.getNowPlayingTitle());
        // After next, the ▶ marker moves to the row of the new current track.
        assertEquals("\u25B6 Remote tone", row(1));
        click(R.id.prev);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.settle();
        assertEquals("Packaged tone", player.getNowPlayingTitle());
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndTheServiceObeysThemAtATracksEnd() {
        android.content.SharedPreferences settings =
                radio.getSharedPreferences("pedicure.galeria.AudioActivity", Context.MODE_PRIVATE);
        // Each click steps the repeat mode and stores it: first ONE_TRACK with a toast, then
        // ALL_TRACKS; shuffle toggles between SHUFFLE and SEQUENTIAL.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));

        // The last track ends: repeat all wraps to the first, repeat off stops.
        Host.trackMillis = 1000;
        // The one-second length applies only to tracks prepared after it was set, so track 2 is
        // selected afresh, and 1500 ms of idling carries it past its end.
        radio.onTrackSelected(2);
        host.settle();
        idleFor(1500);
        // Under ALL_TRACKS, the end of the last track wraps to index 0.
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        radio.onTrackSelected(2);
        host.settle();
        idleFor(1500);
        // With repeat OFF, the end of the last track stops the player instead.
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().mode);
    }

    @Test
    public void shareTellsWhatIsPlayingOrDescribesOneTrack() {
        menu(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The menu share names the current track and appends its stream address.
        assertEquals("Listening to Live station http://localhost:8765/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 2);
        share = shadowOf(radio).getNextStartedActivity();
        // Sharing a single track from its context menu gives only that track's title.
        assertEquals("Listening to Packaged tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackToastsAndTheThemeColoursReachTheControls() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        View controls = radio.findViewById(R.id.music_controls);
        // The controls' background and the title colour must equal these exact ARGB values from
        // the theme.
        assertEquals(0xFF1A237E, ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(0xFFFFD54F, ((TextView) radio.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void upOpensTheGallery() {
        radio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The Up button starts the gallery screen as an activity.
        assertEquals(Gallery107469.class.getName(),
                shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlayerErrorIsShownAndStopsThePlayer() {
        radio.onTrackSelected(1);
        host.settle();
        // Fires the media player's error listener with what 1 and extra -1004; the title must then
        // show those two numbers.
        shadowOf((android.media.MediaPlayer) Peek.get(player, "player")).invokeErrorListener(1, -1004);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals("Playback error (1, -1004)", text(R.id.track_title));
    }

    @Test
    public void aFreshLaunchLeavesThePlayerAsItIsWhenItConnectsAfterThePlaylistLoads() {
        radio.onTrackSelected(2);
        host.settle();
        // The first screen is destroyed while track 2 plays, so the player alone carries that
        // state into the new screen.
        screen.pause().stop().destroy();
        // Opened again from the launcher; the player connects only after the playlist has loaded.
        shadowOf(host.app).declareActionUnbindable("pedicure.galeria.audio.action.START");
        radio = host.launch(Radio193846.class).get();
        Intent bind = new Intent("pedicure.galeria.audio.action.START", null, host.app, AudioService.class);
        ((ServiceConnection) Peek.get(radio, "audioConnection")).onServiceConnected(
                new ComponentName(host.app, AudioService.class), player.onBind(bind));
        host.settle();
        // The late connection must keep the player at track 2 and playing, not reset it to the
        // loaded playlist's start.
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, player.getState());
    }

    @Test
    public void theScreenTakesBroadcastsFromThisAppAlone() {
        // Picks the receivers whose class name begins with the screen's own name, which includes
        // its nested and anonymous classes, and keeps just the RECEIVER_NOT_EXPORTED bit of their
        // flags.
        List<Integer> notExported = shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(Radio193846.class.getName()))
                .map(w -> w.flags & Context.RECEIVER_NOT_EXPORTED).collect(Collectors.toList());
        // Exactly four such receivers must be registered, each one with the not-exported flag set.
        assertEquals(Collections.nCopies(4, Context.RECEIVER_NOT_EXPORTED), notExported);
    }
}
