/*
 * Owns a single MediaPlayer for the current track of a Playlist handed in by setPlaylist. Start
 * commands carrying the ACTION_* strings drive play, pause, stop and skipping. play() builds a
 * fresh player, sets its source from the assets or the uri, and prepares it asynchronously; the
 * player's callbacks then start it, move on at the end, or fail. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it tagged with playerType.
 */
package pedicure.galeria;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer, for clients that bind it and send it start commands, and
 * broadcasts each change of state, track and title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "pedicure.galeria.audio.action.PLAY";
    static final String ACTION_PAUSE = "pedicure.galeria.audio.action.PAUSE";
    static final String ACTION_STOP = "pedicure.galeria.audio.action.STOP";
    static final String ACTION_PREVIOUS = "pedicure.galeria.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "pedicure.galeria.audio.action.NEXT";

    /** Tells the broadcasts of one client's player apart; the radio screen uses 3. */
    public int playerType;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentTrack;
    private PlayerState state = PlayerState.Stopped;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the playlist's current track is meant, or track 0 before
            // any playlist exists.
            int index = intent.getIntExtra("pedicure.galeria.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // Resuming applies only to the same track while paused. Any other index, or a request
            // while stopped or playing, restarts the chosen track from its beginning.
            if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // A negative index, as before any track was chosen, becomes the first track.
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless the player is playing, including while it is still
            // preparing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                // The position is sent after the state turns Paused, since getPosition reports
                // only while Playing or Paused.
                broadcastPosition();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.AdvanceType.MANUAL));
            }
        }
        // Not sticky: if the system kills the service, it is not restarted to replay these
        // commands.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        AudioItem track = playlist != null ? playlist.getItem(index) : null;
        // An index the playlist has no track for, or having no playlist at all, ends in stop.
        if (track == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        release();
        currentTrack = track;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (track.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are named relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open the asset "music/a.mp3".
                String path = folder == null || folder.length() == 0 ? track.uri : folder + "/" + track.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer is done with the descriptor once setDataSource returns, so it is
                // closed right away.
                fd.close();
            } else {
                player.setDataSource(track.uri);
            }
            // Listeners learn of the new track and its title before preparing starts; onPrepared
            // later moves the state to Playing.
            setState(PlayerState.Preparing);
            broadcast(new Intent("pedicure.galeria.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("pedicure.galeria.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("pedicure.galeria.extra.NOW_PLAYING_TEXT", getNowPlayingTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, then tells why, so the message outlasts the stopped state's cleared title. */
    private void fail(String message) {
        stop();
        broadcast(new Intent("pedicure.galeria.broadcast.ERROR")
                .putExtra("pedicure.galeria.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** A live stream plays on until stopped; a file gives way to the next track by the playlist's rules. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A live stream that reaches its end is played again from the same index rather than
        // advanced.
        if (currentTrack != null && currentTrack.source.isLive()) {
            play(playlist.getCurrentIndex());
            return;
        }
        // The playlist picks the next index; -1 ends playback.
        int next = playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and skip to the next track.
        return true;
    }

    private void setState(PlayerState newState) {
        // The playlist's own state field is kept in step, so anyone holding the playlist reads the
        // same state as the broadcast.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent("pedicure.galeria.broadcast.STATE_CHANGED")
                .putExtra("pedicure.galeria.extra.STATE", newState.name())
                .putExtra("pedicure.galeria.extra.PLAYER_TYPE", playerType));
    }

    private void broadcastPosition() {
        broadcast(new Intent("pedicure.galeria.broadcast.POSITION_CHANGED")
                .putExtra("pedicure.galeria.extra.SEEK_POSITION", getPosition()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public PlayerState getState() {
        return state;
    }

    /** Milliseconds into the current track, or -1 with none playing or paused. */
    public int getPosition() {
        // While preparing or stopped there is no position to report, so -1 is returned.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from the app's own files. */
    public boolean isStreaming() {
        return currentTrack != null && !currentTrack.isAsset();
    }

    public boolean hasTrack() {
        return currentTrack != null;
    }

    public String getNowPlayingTitle() {
        return currentTrack != null ? currentTrack.title : "";
    }

    public AudioItem getCurrentTrack() {
        return currentTrack;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto-start set, an idle player starts its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's current state at once, and setState keeps it in
            // step from then on.
            playlist.state = state;
            if (autoStart && state == PlayerState.Stopped) {
                // Auto-start plays only from an idle player, so handing over a playlist mid-track
                // does not restart it.
                play(Math.max(playlist.getCurrentIndex(), 0));
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.PlaylistMode getDefaultMode() {
        return playlist != null ? playlist.defaultMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Stops and forgets the current track, so its progress starts over. */
    public void clearCurrent() {
        // The track is dropped before stop, so the STATE_CHANGED broadcast already finds no
        // current track.
        currentTrack = null;
        stop();
    }
}
