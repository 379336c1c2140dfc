/*
 * Runs on the IntentService worker thread. It writes the AudioCacheMap from the intent into the
 * named file in the app's private files, then sends one broadcast whose action suffix names the
 * outcome, with the file name echoed back.
 */
package pedicure.galeria;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/** Writes the AUDIO_CACHE map to FILENAME in the app's files; broadcasts SAVED, CANCELLED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("pedicure.galeria.extra.AUDIO_CACHE");
        String result;
        try {
            // FileOutputStream replaces any earlier contents of the file.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(getFilesDir(), fileName))));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            // A missing map extra fails with a NullPointerException at writeTo and is reported as
            // ERROR, like any I/O failure.
            result = "ERROR";
        }
        Intent broadcast = new Intent("pedicure.galeria.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("pedicure.galeria.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
