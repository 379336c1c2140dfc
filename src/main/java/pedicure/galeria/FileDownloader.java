/*
 * Runs one download per start request, in arrival order on the service's single worker thread,
 * streaming the HTTP body into the target file and broadcasting each outcome. onStartCommand runs
 * on the main thread and records each requested uri in queued; a CANCEL request is not queued
 * itself, it only marks an already queued uri in cancelled. The worker checks cancelled before
 * connecting and before writing each chunk, and clears both marks for its uri however it ends.
 */
package pedicure.galeria;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL with FROM_URI stops that download, queued or running, and removes its
 * partial file.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "pedicure.galeria.FileDownloader.";
    private static final String EXTRA = "pedicure.galeria.extra.";

    /**
     * The main thread fills both sets and the worker reads and clears them, hence the synchronized
     * wrappers.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Only a uri already requested can be marked, so a CANCEL that arrives first does not
            // block a later download of it.
            if (queued.contains(uri)) {
                cancelled.add(uri);
            }
            return START_NOT_STICKY;
        }
        queued.add(uri);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(path);
        HttpURLConnection connection = null;
        try {
            // A download cancelled while still waiting in the queue ends here without connecting.
            if (cancelled.contains(uri)) {
                broadcast("CANCELLED", uri, path, null);
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 give 2, while 304 gives 3
            // and 404 gives 4, and both of those fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Keeps the media type without its parameters, in lower case, so "Image/JPEG;
            // charset=x" compares as "image/jpeg". A missing header gives the empty string.
            type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Refused content type " + type + " for " + uri);
            }
            broadcast("DOWNLOADING", uri, path, null);
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel that lands mid-download stops before the next chunk is written and
                    // removes the partial file.
                    if (cancelled.contains(uri)) {
                        out.close();
                        target.delete();
                        broadcast("CANCELLED", uri, path, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            Intent done = message("DOWNLOADED", uri, path);
            // AUTOPLAY is copied from the request onto the result; when it is absent it is false.
            done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a refused type or a bad status, removes what was written. It
            // reports the exception's message, or its toString when there is no message.
            target.delete();
            broadcast("ERROR", uri, path, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both marks on every exit lets the same uri be requested, or cancelled,
            // afresh.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    private Intent message(String broadcast, String uri, String path) {
        Intent intent = new Intent(PREFIX + "broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        return intent;
    }

    /**
     * ERROR_MESSAGE is added only when an error text is given, so the other broadcasts carry just
     * the uri and path.
     */
    private void broadcast(String broadcast, String uri, String path, String error) {
        Intent intent = message(broadcast, uri, path);
        if (error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        sendBroadcast(intent);
    }
}
