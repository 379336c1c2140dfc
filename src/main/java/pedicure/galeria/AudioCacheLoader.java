/*
 * Runs on the IntentService worker thread. It reads the named file from the app's private files
 * into an AudioCacheMap and reports the outcome in one broadcast, which always carries the file
 * name back so the receiver can match it to its request.
 */
package pedicure.galeria;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the map saved in FILENAME in the app's files and broadcasts LOADED with it as AUDIO_CACHE,
 * or CANCELLED or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
        File file = new File(getFilesDir(), fileName);
        Intent broadcast = new Intent();
        // Receivers get this broadcast only if their intent filter lists the DEFAULT category,
        // since every category on an intent must match the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("pedicure.galeria.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache;
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } else {
                cache = new AudioCacheMap();
            }
            broadcast.setAction("pedicure.galeria.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("pedicure.galeria.extra.AUDIO_CACHE", cache);
        } catch (InterruptedIOException e) {
            broadcast.setAction("pedicure.galeria.AudioCacheLoader.broadcast.CANCELLED");
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("pedicure.galeria.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
