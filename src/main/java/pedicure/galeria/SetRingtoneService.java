/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, asset
 * folder and sound kind from the intent extras, copies the track's bytes into the matching public
 * folder, and registers the copy with the media store. It then makes the new media row the default
 * for that kind. Either outcome is broadcast in the default category: RINGTONE_SET on success, or
 * ERROR carrying the exception text. Callers learn the result only from those broadcasts.
 */
package pedicure.galeria;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track into the public sounds folder of its kind and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {

    /**
     * The name only labels the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("pedicure.galeria.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("pedicure.galeria.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to ringtone, so the folder, the media flags and the default
        // set below all follow ringtone.
        int type = intent.getIntExtra("pedicure.galeria.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Alarm and notification get their own folders; any other value, ringtone included,
            // lands in the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws and the request ends in ERROR.
            dir.mkdirs();
            // The copy keeps the last path segment of the item's uri as its name, e.g. a uri
            // ending in /songs/bell.mp3 becomes bell.mp3 in the chosen folder.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset is opened by its uri alone when folder is null or empty, else as
            // folder/uri; any other item is read from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies up to 8 KB at a time until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // One flag at most is true, matching the folder chosen above; a type other than the
            // three sets none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The content uri is picked from the file's path (internal or external volume), and
            // the row uri returned by insert is what becomes the default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction("pedicure.galeria.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a missing item or a bad uri also ends in an ERROR
            // broadcast instead of ending the worker.
            result.setAction("pedicure.galeria.SetRingtoneService.ERROR");
            result.putExtra("pedicure.galeria.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        // Sent on both paths, so each request yields exactly one result broadcast.
        sendBroadcast(result);
    }
}
