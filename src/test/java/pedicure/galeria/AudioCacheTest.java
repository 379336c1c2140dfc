/*
 * Robolectric tests for AudioCacheService and AudioCacheMap that drive the service through start
 * intents and check the broadcasts it sends. A local HttpServer on a free port serves three paths:
 * a short audio body, an HTML page under an audio name, and a slow body that streams for about ten
 * seconds so a download can be cancelled mid-flight. Helpers send an action, then poll the
 * recorded broadcasts between calls that let pending work run. Tests then read the cache's status,
 * items and files directly.
 */
package pedicure.galeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The exact bytes served at /tone.wav, compared against the cached file after a download.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt placeholder audio".getBytes();
    /**
     * Action and broadcast names of the cache service all start with this prefix.
     */
    private static final String PREFIX = "pedicure.galeria.AudioCache.";

    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the server use chunked transfer, so no content length is sent.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>login</html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 400 chunks of 8 KB, 25 ms apart, keep the transfer going for about ten seconds,
                // long enough to cancel it.
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (Exception e) {
                // The client left.
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops with no delay so each test's server frees its port at once.
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        // Builds e.g. pedicure.galeria.AudioCache.action.DOWNLOAD addressed to AudioCacheService,
        // with the value under pedicure.galeria.extra.FROM_URI.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra("pedicure.galeria.extra." + extra, value));
        host.settle();
    }

    /** The last broadcast of the action, waited for; null if none came. */
    private Intent await(String action) {
        // Up to 40 rounds; each lets pending work run and scans the whole broadcast log, keeping
        // the last match, so a repeated action yields its newest intent.
        for (int i = 0; i < 40; i++) {
            host.settle();
            Intent found = null;
            for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    found = intent;
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean sent(String action) {
        // True if any recorded broadcast has the action, without waiting.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void aDownloadIsQueuedFetchedAndMarkedAndASecondAnswersAlreadyInCache() throws Exception {
        String uri = base + "/tone.wav";
        send("DOWNLOAD", "FROM_URI", uri);
        Intent done = await(PREFIX + "broadcast.DOWNLOADED");
        assertEquals(cache.getTargetPath(uri), done.getStringExtra("pedicure.galeria.extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getTargetPath(uri)).toPath()));
        assertTrue(cache.getItem(uri).available);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        // Both the cache's own DOWNLOADING broadcast and the downloader's DOWNLOADED must have
        // been sent.
        assertTrue(sent(PREFIX + "broadcast.DOWNLOADING") && sent("pedicure.galeria.FileDownloader.broadcast.DOWNLOADED"));
        // Counts broadcasts whose status extra is QUEUED; exactly one shows the uri was queued
        // once.
        long queued = shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "QUEUED".equals(
                i.getStringExtra("pedicure.galeria.extra.STATUS"))).count();
        assertEquals(1, queued);

        // With the file already present, this second call must not fetch again: it answers
        // ALREADY_IN_CACHE with AUTOPLAY true from the third argument, and the status becomes
        // READY.
        assertTrue(cache.download(uri, false, true));
        Intent again = await(PREFIX + "broadcast.ALREADY_IN_CACHE");
        assertTrue(again.getBooleanExtra("pedicure.galeria.extra.AUTOPLAY", false));
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));

        // A refresh asks the downloader to overwrite the cached file.
        assertTrue(cache.download(uri, true, false));
        // The refresh is checked only through the intent it starts, read from the next started
        // service.
        assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra("pedicure.galeria.extra.OVERWRITE", false));
    }

    @Test
    public void anHtmlAnswerOrAFailureEndsInErrorAndNoNetworkInFalse() {
        String page = base + "/page.wav";
        assertTrue(cache.download(page, false, false));
        Intent error = await(PREFIX + "broadcast.ERROR");
        assertEquals(page, error.getStringExtra("pedicure.galeria.extra.FILE"));
        assertTrue(error.getStringExtra("pedicure.galeria.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        // The rejected body must not remain on disk.
        assertFalse(new File(cache.getTargetPath(page)).exists());

        String missing = base + "/missing.wav";
        // The server has no context for this path, so it answers 404.
        cache.download(missing, false, false);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));

        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; download then refuses at once and returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/tone.wav", false, false));
    }

    @Test
    public void cancellingARunningDownloadRemovesItsPartialFile() {
        String uri = base + "/slow.wav";
        cache.download(uri, false, false);
        // Waits until the transfer has begun; the slow path keeps it running.
        await(PREFIX + "broadcast.DOWNLOADING");
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(uri));
        // The cancel goes straight to FileDownloader, keyed by the same uri.
        Intent cancel = new Intent("pedicure.galeria.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        host.app.startService(cancel.putExtra("pedicure.galeria.extra.FROM_URI", uri));
        await("pedicure.galeria.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getTargetPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntryUnavailableAndReady() {
        String uri = base + "/tone.wav";
        cache.download(uri, false, false);
        await(PREFIX + "broadcast.DOWNLOADED");
        send("DELETE", "FROM_URI", uri);
        Intent deleted = await(PREFIX + "broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra("pedicure.galeria.extra.FROM_URI"));
        assertFalse(new File(cache.getTargetPath(uri)).exists());
        assertTrue(cache.hasItem(uri));
        assertFalse(cache.getItem(uri).available);
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
        assertFalse(cache.deleteCachedFile(uri));
    }

    @Test
    public void aSavedCacheLoadsBackWholeAndALoadWaitsForARunningSave() {
        cache.setFileName("http://a/1.wav", "one.wav");
        cache.setAvailable("http://a/1.wav", true);
        cache.setProgressAndStatus("http://a/1.wav", 40, CacheItem.Status.PAUSED);
        // An empty name makes the service use its default, pedicure.galeria_cache.dat, which the
        // SAVED broadcast reports.
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals("pedicure.galeria_cache.dat", await(PREFIX + "broadcast.SAVED").getStringExtra("pedicure.galeria.extra.FILENAME"));
        // Changed after saving, so the load can be seen bringing back PAUSED.
        cache.setStatus("http://a/1.wav", CacheItem.Status.ERROR);
        send("LOAD_CACHE", "FILENAME", "");
        await(PREFIX + "broadcast.LOADED");
        CacheItem item = cache.getItem("http://a/1.wav");
        assertEquals("one.wav", item.fileName);
        assertTrue(item.available);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.PAUSED, item.status);

        shadowOf(host.app).clearBroadcastIntents();
        // A load arriving while this save runs is held in pendingLoadName and only runs once the
        // save reports SAVED.
        cache.startSaving("first.dat");
        // Called directly so the load request lands while the save is still running.
        cache.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE").putExtra("pedicure.galeria.extra.FILENAME", "second.dat"), 0, 0);
        assertEquals("second.dat", cache.pendingLoadName);
        Intent loaded = await(PREFIX + "broadcast.LOADED");
        assertEquals("second.dat", loaded.getStringExtra("pedicure.galeria.extra.FILENAME"));
        assertTrue(sent(PREFIX + "broadcast.SAVED"));
        // The earlier entry is gone after loading second.dat, so a load replaces the in-memory map
        // rather than merging into it.
        assertFalse(cache.hasItem("http://a/1.wav"));

        // Destroying the service writes the cache under the last loaded name, second.dat.
        cache.onDestroy();
        host.settle();
        assertTrue(new File(host.app.getFilesDir(), "second.dat").exists());
    }

    @Test
    public void aSaveReportedUnderAnotherNameIsNotTakenForTheRunningOne() {
        // A SAVED broadcast with another file name must not be reported as this save's result.
        cache.startSaving("mine.dat");
        Intent other = new Intent("pedicure.galeria.AudioCacheSaver.broadcast.SAVED");
        other.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.sendBroadcast(other.putExtra("pedicure.galeria.extra.FILENAME", "theirs.dat"));
        // Delivers the foreign broadcast to receivers before checking that nothing was forwarded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(sent(PREFIX + "broadcast.SAVED"));
        // The running save then completes, and its own SAVED carries mine.dat.
        await(PREFIX + "broadcast.SAVED");
        assertEquals("mine.dat", await(PREFIX + "broadcast.SAVED").getStringExtra("pedicure.galeria.extra.FILENAME"));
    }

    @Test
    public void fileNamesAreUniqueToTheUriAndKeepItsExtension() {
        // The same uri always gets the same name and keeps its extension even with a query; a uri
        // without an extension gets a name without a dot; the target path is that name inside the
        // cache directory.
        AudioCacheMap map = new AudioCacheMap();
        String one = map.createFileName("http://a/song.mp3?x=1");
        assertTrue(one.endsWith(".mp3"));
        assertEquals(one, map.createFileName("http://a/song.mp3?x=1"));
        assertNotEquals(one, map.createFileName("http://b/song.mp3"));
        assertFalse(map.createFileName("http://a/stream").contains("."));
        map.setFileName("http://a/song.mp3", one);
        assertEquals(new File(map.getCacheDirectory(), one).getAbsolutePath(), map.getTargetPath("http://a/song.mp3"));
    }

    @Test
    public void theMapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName("http://a/1.wav", "x.wav");
        map.setAvailable("http://a/1.wav", true);
        map.setProgressAndStatus("http://a/2.wav", 7, CacheItem.Status.QUEUED);
        // Writes the map, rewinds and reads it back through CREATOR; names, availability,
        // progress, status and the cache directory must all survive.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Without rewinding, CREATOR would start reading at the end of the written data.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("x.wav", copy.getCachedName("http://a/1.wav"));
        assertTrue(copy.isCached("http://a/1.wav"));
        assertEquals(7, copy.getItem("http://a/2.wav").progress);
        assertEquals(CacheItem.Status.QUEUED, copy.getStatus("http://a/2.wav"));
        assertEquals(map.getCacheDirectory(), copy.getCacheDirectory());
    }

    @Test
    public void theRadioLoadsItsCacheAndMarksThePlayingTrackAndAVanishedFile() throws Exception {
        // Writes a cache file under the radio screen's name whose entry claims a file, gone.wav,
        // that is not on disk.
        AudioCacheMap saved = new AudioCacheMap();
        String remote = host.app.getString(R.string.station_file_url);
        saved.setFileName(remote, "gone.wav");
        saved.setAvailable(remote, true);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(
                new File(host.app.getFilesDir(), "Radio193846_cache.dat")))) {
            saved.writeTo(out);
        }
        org.robolectric.android.controller.ActivityController<Radio193846> radio = host.launch(Radio193846.class);
        // Launching the radio screen loads that file and keeps the entry, but marks it unavailable
        // because its file is missing.
        assertEquals("Radio193846_cache.dat", cache.loadedFileName);
        assertTrue(cache.hasItem(remote));
        assertFalse(cache.getItem(remote).available);
        // Back on the screen while the live stream plays.
        radio.pause().stop();
        host.settle();
        radio.restart().resume();
        host.settle();
        // After coming back, the live stream's entry is STREAMING.
        assertEquals(CacheItem.Status.STREAMING, cache.getStatus(host.app.getString(R.string.station_stream_url)));
    }
}
