/*
 * Runs an Android service that fronts an audio download cache. It keeps a per-uri map of cache
 * items, hands uris whose file is not on disk to a downloader service, and saves or restores the
 * whole map through separate saver and loader services. Those services report back by broadcast to
 * three inner receivers registered in onCreate, which update the map and rebroadcast their own
 * AudioCache events. Saving and loading run one at a time: a load asked for during a save is
 * parked in pendingLoadName and started when that save ends in any way. The in-flight names in
 * savingFileName and loadingFileName drop repeated requests and filter out results that belong to
 * no current job.
 */
package pedicure.galeria;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set when a save starts and cleared by the saver receiver; onStartCommand reads it to decide
     * whether a load must wait.
     */
    private boolean isSaving;
    private boolean isLoading;
    /**
     * Name of the save in flight, or empty; it blocks a second save of the same name and is
     * matched against every saver result.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Last cache file loaded; onDestroy saves the map back under this name, and while it is empty
     * no save happens at destroy.
     */
    String loadedFileName = "";
    // Cache file to load once the running save has finished.
    String pendingLoadName = "";
    /**
     * Kept on the service rather than on the map, because a load replaces the map; the forwarding
     * listeners attached to each map read this field each time they fire.
     */
    private StatusListener statusListener;
    /**
     * Backing store behind every AudioCache method below; it is null after onDestroy and is
     * swapped for the loader's map when a load completes.
     */
    AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Returns true when the file is already on disk (after an ALREADY_IN_CACHE broadcast) or when
     * FileDownloader was started; returns false for a null or empty uri, a null cache, or no
     * network. Network state is only checked after the cached-file shortcut fails.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            // The shortcut needs both a cache entry and the file itself; an entry whose file is
            // gone falls through to a fresh download.
            if (!overwrite && this.cache.isCached(uri)) {
                String targetPath = this.cache.getTargetPath(uri);
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("pedicure.galeria.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("pedicure.galeria.extra.FROM_URI", uri);
                    intent.putExtra("pedicure.galeria.extra.TO_PATH", targetPath);
                    intent.putExtra("pedicure.galeria.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                // QUEUED stands until FileDownloaderReceiver sees DOWNLOADING for this uri.
                this.cache.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(this.cache.getCacheDirectory())).mkdirs();
                // A new file name is made for every download, overwrites included, and stored
                // before getTargetPath is read for the TO_PATH extra.
                String fileName = this.cache.createFileName(uri);
                this.cache.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("pedicure.galeria.extra.FROM_URI", uri);
                intent.putExtra("pedicure.galeria.extra.TO_PATH", this.cache.getTargetPath(uri));
                intent.putExtra("pedicure.galeria.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("pedicure.galeria.extra.AUTOPLAY", autoplay);
                intent.putExtra("pedicure.galeria.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("pedicure.galeria.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic ERROR with an empty FILE extra and no message; sent when a save or load fails and
     * when a download error carries no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("pedicure.galeria.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pedicure.galeria.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver has to turn it back into a
     * Status itself.
     */
    final void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("pedicure.galeria.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pedicure.galeria.extra.STATUS", status.name());
        intent.putExtra("pedicure.galeria.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    @Override
    public final String getCacheDirectory() {
        // Each delegate from here on gives an empty string, an empty item, false or NONE when the
        // cache is null, so calls made after onDestroy get neutral values instead of an exception.
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return this.cache != null && this.cache.hasItem(uri);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }

    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }

    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final void setFileName(String uri, String fileName) {
        if (this.cache != null) {
            this.cache.setFileName(uri, fileName);
        }

    }

    @Override
    public final String getTargetPath(String uri) {
        return this.cache != null ? this.cache.getTargetPath(uri) : "";
    }

    @Override
    public final String getCachedName(String uri) {
        return this.cache != null ? this.cache.getCachedName(uri) : "";
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }

    }

    @Override
    public final void setAvailable(String uri, boolean available) {
        if (this.cache != null) {
            this.cache.setAvailable(uri, available);
        }

    }

    @Override
    public final String createFileName(String uri) {
        return this.cache != null ? this.cache.createFileName(uri) : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh binder that wraps this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The EMPTY instance is handled like null, so the service always works on a map of its
        // own.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Every status change of the map becomes a STATUS_CHANGE broadcast and is then passed to
        // the outside listener, if one is set.
        this.cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatusChange(uri, status);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(uri, status);
                }

            }
        });
        IntentFilter filter;
        // Each receiver is registered only while its field is null, so a receiver is never
        // registered twice on one instance.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("pedicure.galeria.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("pedicure.galeria.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("pedicure.galeria.FileDownloader.broadcast.CANCELLED");
            filter.addAction("pedicure.galeria.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this, this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("pedicure.galeria.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("pedicure.galeria.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("pedicure.galeria.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this, this.saverReceiver, filter);
                // A new saver receiver starts with no save in flight.
                this.isSaving = false;
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("pedicure.galeria.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("pedicure.galeria.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("pedicure.galeria.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this, this.loaderReceiver, filter);
                this.isLoading = false;
                this.loadingFileName = "";
            }
        }

    }

    /**
     * From TIRAMISU on, receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps do not reach them; older versions use the two-argument form.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.isSaving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.isLoading = false;
            this.loadingFileName = "";
        }

        // This runs after savingFileName is cleared, so an earlier save of the same name cannot
        // block it; the saver receiver is already unregistered, so its result is not handled here.
        this.startSaving(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setStatusListener(null);
        }

        // From here on every delegate returns its fallback value.
        this.cache = null;
    }

    /**
     * Ignored for a null or empty name, a null cache, or the name already being saved. The whole
     * map goes to AudioCacheSaver as a Parcelable extra, and the cast makes AudioCacheMap the only
     * map type accepted here.
     */
    final void startSaving(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("pedicure.galeria.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("pedicure.galeria.extra.FILENAME", fileName);
            this.isSaving = true;
            this.savingFileName = fileName;
            this.startService(intent);
        }

    }

    /**
     * Same guards as startSaving, checked against loadingFileName; it does not look at isSaving,
     * because its callers already wait for the save to finish. Clearing a matching pendingLoadName
     * stops the same load from starting twice.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("pedicure.galeria.extra.FILENAME", fileName);
            this.isLoading = true;
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }

    }

    /**
     * START and SET_ITEM do nothing here; SAVE_CACHE and LOAD_CACHE fall back to
     * pedicure.galeria_cache.dat when no name is given; DOWNLOAD and DELETE pass the uri on. Each
     * path returns START_NOT_STICKY, so the system does not restart the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("pedicure.galeria.AudioCache.action.START")) {
            if (action.equals("pedicure.galeria.AudioCache.action.SAVE_CACHE")) {
                String saveName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (saveName == null || saveName.length() == 0) {
                    saveName = "pedicure.galeria_cache.dat";
                }

                this.startSaving(saveName);
            } else if (action.equals("pedicure.galeria.AudioCache.action.LOAD_CACHE")) {
                String loadName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (loadName == null || loadName.length() == 0) {
                    loadName = "pedicure.galeria_cache.dat";
                }

                // Example: a save of pedicure.galeria_cache.dat is running when LOAD_CACHE
                // arrives. The name is parked, and the saver receiver starts the load once that
                // save reports SAVED, CANCELLED or ERROR. A second load request during the same
                // save replaces the first.
                if (this.isSaving) {
                    this.pendingLoadName = loadName;
                } else {
                    this.startLoading(loadName);
                }
            } else if (!action.equals("pedicure.galeria.AudioCache.action.SET_ITEM")) {
                if (action.equals("pedicure.galeria.AudioCache.action.DOWNLOAD")) {
                    this.download(intent.getStringExtra("pedicure.galeria.extra.FROM_URI"), intent.getBooleanExtra("pedicure.galeria.extra.OVERWRITE", false), intent.getBooleanExtra("pedicure.galeria.extra.AUTOPLAY", false));
                } else if (action.equals("pedicure.galeria.AudioCache.action.DELETE")) {
                    this.deleteCachedFile(intent.getStringExtra("pedicure.galeria.extra.FROM_URI"));
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Used for both save and load cancellations, so the name alone tells listeners which file was
     * affected.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("pedicure.galeria.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pedicure.galeria.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Returns true once the uri has a non-empty value, a cache entry and network, even if the path
     * is empty or the delete later fails; the outcome comes separately as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && NetworkState.isAvailable() && this.cache.isCached(uri)) {
            final String path = this.cache.getTargetPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs in FileDeleteTask on the path, and its result comes back
                    // through this callback.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                // The entry stays in the map, marked unavailable and READY, so a
                                // later download call for it goes to the network.
                                AudioCacheService.this.cache.setAvailable(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);
                                Intent intent = new Intent();
                                intent.setAction("pedicure.galeria.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("pedicure.galeria.extra.FROM_URI", uri);
                                intent.putExtra("pedicure.galeria.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                            } else {
                                // The failure message names the path, while the FILE extra holds
                                // the uri, matching the download ERROR format.
                                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("pedicure.galeria.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("pedicure.galeria.extra.ERROR_MESSAGE", message);
                                intent.putExtra("pedicure.galeria.extra.FILE", uri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }

                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once with no DELETED
                    // broadcast.
                    this.cache.setAvailable(uri, false);
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only on results whose name equals savingFileName and ignores the rest. Each handled
     * result ends the saving state and then starts any load that onStartCommand parked.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pedicure.galeria.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                // The three branches differ only in what they send out: SAVED with the name,
                // CANCELLED with the name, or the generic ERROR.
                if (savedName != null && savedName.equals(AudioCacheService.this.savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("pedicure.galeria.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("pedicure.galeria.extra.FILENAME", savedName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    // The parked load starts only after the saving state is cleared, so nothing is
                    // left marked as saving once the loader is running.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("pedicure.galeria.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (cancelledName != null && cancelledName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledName);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("pedicure.galeria.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String failedName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (failedName != null && failedName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }

        }
    }

    /**
     * Acts only on results whose name equals loadingFileName; a successful load replaces the whole
     * map and records its file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pedicure.galeria.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (loadedName != null && loadedName.equals(AudioCacheService.this.loadingFileName)) {
                    // Recorded so that onDestroy saves the map back to the file it came from.
                    AudioCacheService.this.loadedFileName = loadedName;
                    // The loaded map replaces the current one, so items set before the load are
                    // gone.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("pedicure.galeria.extra.AUDIO_CACHE");
                    if (loadedName.equals(AudioCacheService.this.pendingLoadName)) {
                        AudioCacheService.this.pendingLoadName = "";
                    }

                    // The listener set in onCreate belonged to the old map, so the same forwarding
                    // is attached to the new one.
                    AudioCacheService.this.cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatusChange(uri, status);
                            if (AudioCacheService.this.statusListener != null) {
                                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
                            }

                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("pedicure.galeria.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("pedicure.galeria.extra.FILENAME", loadedName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The loading state is cleared last, after the LOADED broadcast is sent.
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("pedicure.galeria.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (cancelledName != null && cancelledName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledName);
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("pedicure.galeria.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String failedName = intent.getStringExtra("pedicure.galeria.extra.FILENAME");
                if (failedName != null && failedName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Relays FileDownloader results only for uris the current map knows and drops the rest; each
     * handled result updates the item and, except for CANCELLED, sends an AudioCache broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING moves the item off QUEUED and passes the target path on to listeners.
            if ("pedicure.galeria.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingUri = intent.getStringExtra("pedicure.galeria.extra.FROM_URI");
                if (downloadingUri != null && downloadingUri.length() > 0 && AudioCacheService.this.cache.hasItem(downloadingUri)) {
                    String downloadingPath = intent.getStringExtra("pedicure.galeria.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(downloadingUri, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("pedicure.galeria.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("pedicure.galeria.extra.FROM_URI", downloadingUri);
                    broadcast.putExtra("pedicure.galeria.extra.TO_PATH", downloadingPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            // This is a separate if, not an else-if, but the actions are all different, so only
            // one branch runs for each broadcast.
            if ("pedicure.galeria.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedUri = intent.getStringExtra("pedicure.galeria.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && AudioCacheService.this.cache.hasItem(downloadedUri)) {
                    String downloadedPath = intent.getStringExtra("pedicure.galeria.extra.TO_PATH");
                    // Availability is set before the DOWNLOADED status, so the flag is already
                    // true when the status changes.
                    AudioCacheService.this.cache.setAvailable(downloadedUri, true);
                    AudioCacheService.this.cache.setStatus(downloadedUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag set in download comes back through the downloader and is
                    // passed on unchanged.
                    boolean autoplay = intent.getBooleanExtra("pedicure.galeria.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("pedicure.galeria.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("pedicure.galeria.extra.FROM_URI", downloadedUri);
                    broadcast.putExtra("pedicure.galeria.extra.TO_PATH", downloadedPath);
                    broadcast.putExtra("pedicure.galeria.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("pedicure.galeria.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("pedicure.galeria.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && AudioCacheService.this.cache.hasItem(cancelledUri)) {
                    // A cancelled download only changes the item's status and sends no AudioCache
                    // broadcast of its own.
                    AudioCacheService.this.cache.setStatus(cancelledUri, CacheItem.Status.CANCELLED);
                }
            } else if ("pedicure.galeria.FileDownloader.broadcast.ERROR".equals(action)) {
                String failedUri = intent.getStringExtra("pedicure.galeria.extra.FROM_URI");
                if (failedUri != null && failedUri.length() > 0 && AudioCacheService.this.cache.hasItem(failedUri)) {
                    // The status is set to ERROR whether or not the downloader sent a message.
                    AudioCacheService.this.cache.setStatus(failedUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("pedicure.galeria.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("pedicure.galeria.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The failing uri goes in the FILE extra and the downloader's message in
                        // ERROR_MESSAGE. Without a message, a plain ERROR with an empty FILE is sent.
                        broadcast.putExtra("pedicure.galeria.extra.FILE", failedUri);
                        broadcast.putExtra("pedicure.galeria.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }
}
