/*
 * Fetches the status page served beside a live stream and turns its single comma-separated line
 * into a StationInfo for the TrackInfoTask base to pass on. load builds the page address from the
 * stream's own scheme, host and port, reads the whole body as UTF-8, and hands it to parse.
 */
package pedicure.galeria;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station server status page, 7.html at the stream's host and port: one
 * line of current listeners, stream status, peak, maximum, unique listeners, bitrate and song title.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StationInfo load(String streamUri) throws IOException {
        Uri stream = Uri.parse(streamUri);
        // The stream's path and query are dropped. A port of -1 means the uri gave none, so the
        // URL uses the scheme's default port.
        URL url = new URL(stream.getScheme() + "://" + stream.getHost()
                + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Station servers answer the status page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Ten seconds each to connect and to read, so an unresponsive server ends in an
        // IOException instead of waiting without limit.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Parses the status page; a page that is not the seven-field line is an error. */
    static StationInfo parse(String page) throws IOException {
        // Removing every tag leaves only the text of the page's status line.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title: "12,1,40,500,30,128,Song, Part 2"
        // gives a last field of "Song, Part 2".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a station status line: " + line);
        }
        try {
            StationInfo info = new StationInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            throw new IOException("Not a station status line: " + line, e);
        }
    }
}
