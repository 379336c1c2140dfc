/*
 * Runs load, expand and save requests for the radio playlist one at a time on a worker thread. The
 * playlist and the last status live in static fields that the screen reads directly.
 * onStartCommand sets the running status on the main thread as each request arrives;
 * onHandleIntent then does the job, and finish records and broadcasts the outcome. The playlist is
 * stored as JSON in a file under the app's files folder, named by the FILENAME extra.
 */
package pedicure.galeria;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Loads, expands and saves the radio screen's playlist off the main thread. The playlist is handed
 * over through {@link #setPlaylist} / {@link #getPlaylist}; each result is broadcast, and the last
 * status is kept for the screen to read.
 */
public class Radio193846_PlaylistManager extends IntentService {

    private static final String PREFIX = "pedicure.galeria.Radio193846.PlaylistManager.";
    private static final String EXTRA = "pedicure.galeria.PlaylistManager.extra.";

    /**
     * Volatile because the worker writes these while the screen reads them from the main thread
     * through the static accessors.
     */
    private static volatile Playlist playlist;
    // Kept for the life of the process, so an interrupted job never leaves a stale state behind.
    private static volatile PlaylistManagerStatus status = PlaylistManagerStatus.IDLE;

    public Radio193846_PlaylistManager() {
        super("Radio193846_PlaylistManager");
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /** True while a playlist is being loaded or expanded. */
    public static boolean isLoading(Context context) {
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistManagerStatus.SAVING;
    }

    public static PlaylistManagerStatus readStatus(Context context) {
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The status changes as the job is asked for, so the screen sees it before the job runs.
        String action = intent != null ? intent.getAction() : null;
        // With several requests queued, the status shows the latest one asked for, even while an
        // earlier one still runs.
        if ((PREFIX + "action.LOAD").equals(action)) {
            status = PlaylistManagerStatus.LOADING;
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            status = PlaylistManagerStatus.EXPANDING;
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            status = PlaylistManagerStatus.SAVING;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // The file name comes from the request, and each job reads or writes that one file.
        File file = new File(getFilesDir(), String.valueOf(intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null));
        if ((PREFIX + "action.LOAD").equals(action)) {
            // Without a MAX_AGE_MILLISECS extra the limit is 0, so only a file stamped no earlier
            // than now loads.
            long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            Playlist loaded = null;
            try {
                loaded = read(file);
            } catch (IOException | JSONException | RuntimeException e) {
                // A missing or unreadable file is no playlist.
            }
            // Example: timestamp 1,000,000, now 1,500,000 and a maximum age of 600,000 give an age
            // of 500,000, so the file loads. A stale or unreadable file leaves the held playlist
            // as it was.
            if (loaded != null && System.currentTimeMillis() - loaded.timestamp <= maxAge) {
                playlist = loaded;
                finish(PlaylistManagerStatus.LOADED, "PLAYLIST_LOADED");
            } else {
                finish(PlaylistManagerStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED");
            }
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            try {
                // Reusing the held playlist keeps its modes, owner and current index; only the
                // tracks and timestamp are replaced.
                Playlist expanded = playlist != null ? playlist : new Playlist();
                expanded.items = expand(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0),
                        intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
                        intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0),
                        intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
                expanded.timestamp = System.currentTimeMillis();
                // A failed write reports ERROR_EXPANDING instead of EXPANDED.
                if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                    write(expanded, file);
                }
                playlist = expanded;
                finish(PlaylistManagerStatus.EXPANDED, "PLAYLIST_EXPANDED");
            } catch (IOException | JSONException | RuntimeException e) {
                finish(PlaylistManagerStatus.ERROR_EXPANDING, "ERROR");
            }
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            try {
                // With no playlist held the write throws, and the result is ERROR_SAVING.
                write(playlist, file);
                finish(PlaylistManagerStatus.SAVED, "PLAYLIST_SAVED");
            } catch (IOException | JSONException | RuntimeException e) {
                finish(PlaylistManagerStatus.ERROR_SAVING, "ERROR");
            }
        }
    }

    private void finish(PlaylistManagerStatus newStatus, String broadcast) {
        // The status is stored before the broadcast goes out, so a receiver that calls readStatus
        // sees the new value.
        status = newStatus;
        Intent intent = new Intent(PREFIX + "broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATUS", newStatus.name());
        sendBroadcast(intent);
    }

    /** Builds the tracks from the four resource arrays, which must be of one length. */
    private ArrayList<AudioItem> expand(int filesId, int titlesId, int descriptionsId, int typesId) {
        // A zero or unknown resource id makes getStringArray throw Resources.NotFoundException,
        // and an unknown type name makes valueOf throw. Both end the job as ERROR_EXPANDING.
        Resources resources = getResources();
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
            throw new IllegalArgumentException("Track arrays differ in length");
        }
        ArrayList<AudioItem> items = new ArrayList<AudioItem>(files.length);
        // Entry i of each array describes track i: files[i] is its uri and types[i] is a TrackType
        // name.
        for (int i = 0; i < files.length; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = files[i];
            builder.title = titles[i];
            builder.description = descriptions[i];
            builder.type = AudioItem.TrackType.valueOf(types[i]);
            items.add(builder.build());
        }
        return items;
    }

    /**
     * Serialises the playlist's settings and tracks to one JSON object. org.json drops a key whose
     * value is null, which is why read uses optString with a null fallback for the optional
     * fields. Each item's source is stored under "type".
     */
    static void write(Playlist p, File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("folder", p.folder).put("fileName", p.fileName).put("ownerClass", p.ownerClass)
                .put("source", p.source.name()).put("mode", p.mode.name()).put("defaultMode", p.defaultMode.name())
                .put("repeatMode", p.repeatMode.name()).put("timestamp", p.timestamp)
                .put("currentIndex", p.getCurrentIndex());
        JSONArray items = new JSONArray();
        for (AudioItem item : p.items) {
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.source.name()));
        }
        json.put("items", items);
        // The file is replaced whole; FileOutputStream truncates it before writing.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static Playlist read(File file) throws IOException, JSONException {
        // The whole file is read into one buffer sized from its length before parsing.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            // read may return fewer bytes than asked, so the loop keeps filling from the last
            // offset.
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        Playlist p = new Playlist();
        p.folder = json.optString("folder", null);
        p.fileName = json.optString("fileName", null);
        p.ownerClass = json.optString("ownerClass", null);
        // Missing or unknown source, mode, repeat or timestamp fields throw, and the LOAD job
        // treats that as no playlist.
        p.source = Playlist.PlaylistSource.valueOf(json.getString("source"));
        p.mode = Playlist.PlaylistMode.valueOf(json.getString("mode"));
        p.defaultMode = Playlist.PlaylistMode.valueOf(json.getString("defaultMode"));
        p.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        p.timestamp = json.getLong("timestamp");
        // The saved current index is restored as it is; the Playlist accessors give null if it is
        // out of range for the items read.
        p.setCurrentIndex(json.getInt("currentIndex"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            // Tracks are filled directly rather than through AudioItem.Builder. uri and type are
            // required, and the other fields may be absent.
            AudioItem item = new AudioItem();
            item.uri = o.getString("uri");
            item.title = o.optString("title", null);
            item.description = o.optString("description", null);
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            item.source = AudioItem.TrackType.valueOf(o.getString("type"));
            p.items.add(item);
        }
        return p;
    }
}
