/*
 * Keeps one in-memory audio cache map as the current cache and connects it to four helper
 * services: a downloader, a saver, a loader and an updater. It starts them with intents and learns
 * their results through local broadcasts, using receivers that onCreate registers and onDestroy
 * removes. Each outcome becomes a status change on the map and a broadcast to clients. A static
 * registry keyed by cache file name lets the saver, loader and service reach the same map objects.
 * savingFileName and loadingFileName stop duplicate saves and loads. pendingDownloads and
 * activeDownloads keep the foreground download notification up until every started download has
 * finished, cancelled or failed.
 */
package com.galdalia.ramezgalal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the ACTION_ constants in onStartCommand, and as a
 * bound service, whose clients call the CacheControl methods and the public download, cache and
 * merge methods directly on the main thread that also runs the receivers.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Start action with no work attached; onStartCommand accepts it only so that the service gets
     * created.
     */
    private static final String ACTION_AUDIO_CACHE_START = "com.galdalia.ramezgalal.AudioCache.action.START";
    /**
     * Save action; onStartCommand reads an optional EXTRA_FILENAME and EXTRA_ONLY_IF_CHANGED from
     * it.
     */
    static final String ACTION_AUDIO_CACHE_SAVE = "com.galdalia.ramezgalal.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_AUDIO_CACHE_LOAD = "com.galdalia.ramezgalal.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_AUDIO_CACHE_SET_ITEM = "com.galdalia.ramezgalal.AudioCache.action.SET_ITEM";
    static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.galdalia.ramezgalal.AudioCache.action.DOWNLOAD";
    static final String ACTION_AUDIO_CACHE_DELETE = "com.galdalia.ramezgalal.AudioCache.action.DELETE";

    /**
     * Sent to clients after the saver confirms a save whose file name matches savingFileName.
     */
    private static final String BROADCAST_AUDIO_CACHE_SAVED = "com.galdalia.ramezgalal.AudioCache.broadcast.SAVED";
    static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.galdalia.ramezgalal.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.galdalia.ramezgalal.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.galdalia.ramezgalal.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_AUDIO_CACHE_DELETED = "com.galdalia.ramezgalal.AudioCache.broadcast.DELETED";
    static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.galdalia.ramezgalal.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_AUDIO_CACHE_ERROR = "com.galdalia.ramezgalal.AudioCache.broadcast.ERROR";
    static final String BROADCAST_AUDIO_CACHE_LOADED = "com.galdalia.ramezgalal.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.galdalia.ramezgalal.AudioCache.broadcast.CANCELLED";

    /**
     * Actions sent by the downloader, received by FileDownloaderReceiver; each carries the
     * download key in EXTRA_FROM_URI and its cache name in EXTRA_AUDIO_CACHE_FILENAME.
     */
    static final String BROADCAST_FILE_DOWNLOADED = "com.galdalia.ramezgalal.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_FILE_DOWNLOADING = "com.galdalia.ramezgalal.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_FILE_PROGRESS = "com.galdalia.ramezgalal.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_FILE_CANCELLED = "com.galdalia.ramezgalal.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_FILE_ERROR = "com.galdalia.ramezgalal.FileDownloader.broadcast.ERROR";
    /**
     * Action of the intent that cancelDownload sends to FileDownloader.
     */
    static final String ACTION_FILE_DOWNLOADER_CANCEL = "com.galdalia.ramezgalal.FileDownloader.action.CANCEL";

    /**
     * Saver results, received by AudioCacheSaverReceiver and matched against savingFileName.
     */
    static final String BROADCAST_SAVER_SAVED = "com.galdalia.ramezgalal.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_SAVER_CANCELLED = "com.galdalia.ramezgalal.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_SAVER_ERROR = "com.galdalia.ramezgalal.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results, received by AudioCacheLoaderReceiver; EXTRA_MERGE_AND_DELETE on them selects
     * the merge path.
     */
    static final String BROADCAST_LOADER_LOADED = "com.galdalia.ramezgalal.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_LOADER_FILE_NOT_FOUND = "com.galdalia.ramezgalal.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_LOADER_CANCELLED = "com.galdalia.ramezgalal.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_LOADER_ERROR = "com.galdalia.ramezgalal.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater results for downloads that belong to a cache other than the current one; received by
     * AudioCacheUpdaterReceiver.
     */
    static final String BROADCAST_FILE_UPDATER_SAVED = "com.galdalia.ramezgalal.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_FILE_UPDATER_CANCELLED = "com.galdalia.ramezgalal.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_FILE_UPDATER_ERROR = "com.galdalia.ramezgalal.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action set on the intent that startUpdater sends.
     */
    private static final String ACTION_UPDATER_SET_DOWNLOADED = "com.galdalia.ramezgalal.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Name of a cache file, used by the save and load requests and by their result broadcasts.
     */
    static final String EXTRA_FILENAME = "com.galdalia.ramezgalal.extra.FILENAME";
    /**
     * Download key, which is also the cache key; download hands it to the downloader as the source
     * URI.
     */
    static final String EXTRA_FROM_URI = "com.galdalia.ramezgalal.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.galdalia.ramezgalal.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.galdalia.ramezgalal.extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS = "com.galdalia.ramezgalal.extra.STATUS";
    static final String EXTRA_FILE = "com.galdalia.ramezgalal.extra.FILE";
    /**
     * Name of the cache a download was requested for; FileDownloaderReceiver compares it with
     * currentCacheName.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galdalia.ramezgalal.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.galdalia.ramezgalal.extra.KEY";
    static final String EXTRA_PATH = "com.galdalia.ramezgalal.extra.PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.galdalia.ramezgalal.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.galdalia.ramezgalal.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.galdalia.ramezgalal.extra.AUTOPLAY_INTENT";
    /**
     * Set to the current time on download and cancel requests sent to FileDownloader.
     */
    private static final String EXTRA_TIMESTAMP = "com.galdalia.ramezgalal.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.galdalia.ramezgalal.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galdalia.ramezgalal.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Marks a load started by mergeCache, whose result is merged into the current cache and whose
     * file is then deleted.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.galdalia.ramezgalal.extra.MERGE_AND_DELETE";
    /**
     * When true on a save request, the save happens only if isSaveNeeded reports a change since
     * the last save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.galdalia.ramezgalal.extra.ONLY_IF_CHANGED";
    /**
     * Bytes received and total bytes, read from progress broadcasts to fill the notification's
     * progress bar.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.galdalia.ramezgalal.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.galdalia.ramezgalal.extra.TOTAL_BYTES";

    // Map of currently existing caches, allowing instances to share data
    private static Map<String,AudioCacheMap> cachesByKey;
    // Key of current cache
    private String currentCacheName;

    // Key of pending cache
    private String pendingCacheName;

    // Time of last change, used to determine whether cache is to be saved
    private long lastChangeTime;
    // Time of last save
    private long lastSaveTime;

    // File name of cache being saved
    private String savingFileName;


    // File name of cache being loaded
    private String loadingFileName;


    // ID of notification used to show audio is being downloaded
    static private final int NOTIFICATION_ID = R.id.audio_download_notification;

    // Reusable Notification Builder instance
    private NotificationCompat.Builder notificationBuilder;

    // Reusable Notification Manager instance
    private NotificationManager notificationManager;

    // Local Broadcast Manager instance
    LocalBroadcastManager localBroadcastManager;

    /**
     * Cache names start empty rather than null, so the equals and length checks used across the
     * class work before any cache is chosen.
     */
    public AudioCacheService() {
        super();
        currentCacheName = "";
        pendingCacheName = "";
    }

    /**
     * Listener for delete events
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called through the cache map's delete listener; the result becomes a deleted broadcast
        // or an error broadcast that names the path.
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Default cache capacity
    static int getDefaultCacheSize() {
        // Capacity handed to every AudioCacheMap this class creates: the initial one, the one
        // onCreate may replace, and the fresh one in switchToCache.
        return 1024;
    }

    // Current cache on top of which other caches are merged
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Optional second listener; statusListener forwards every change to it, after broadcasting,
     * whenever it is non-null.
     */
    private StatusListener listener;

    /**
     * Listener for status change
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Recording the change time makes isSaveNeeded true, so the next saveIfChanged, run on
            // destroy or when the last download finishes, writes the cache.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // Broadcast file change to registered receivers
            Intent intent = new Intent();
            intent.setAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because every receiver registration below and every broadcast from the
        // listeners go through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onwards; the channel id "audio_cache"
        // must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            this.notificationManager.createNotificationChannel(mChannel);
        }
        // Create cache if needed
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the EMPTY sentinel, so the code below always has a real
            // map to attach the status listener to.
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        // Assign listener to cache
        this.cache.statusListener = this.statusListener;
        // Create filters, inflate receivers and register with LocalBroadcastManager
        if (this.downloaderReceiver == null) {
            // Receive notifications from downloader
            IntentFilter filter = new IntentFilter(BROADCAST_FILE_DOWNLOADED);
            // Receives every download outcome: started, finished, progress, cancelled and error.
            filter.addAction(BROADCAST_FILE_DOWNLOADING);
            filter.addAction(BROADCAST_FILE_PROGRESS);
            filter.addAction(BROADCAST_FILE_CANCELLED);
            filter.addAction(BROADCAST_FILE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null, which keeps a second onCreate
            // on the same instance from registering it twice.
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            // Receive results from saver
            IntentFilter filter = new IntentFilter(BROADCAST_SAVER_SAVED);
            filter.addAction(BROADCAST_SAVER_CANCELLED);
            filter.addAction(BROADCAST_SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clearing the saving name lets the first startSaver call pass its duplicate
                // check.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            // Receive results from loader
            IntentFilter filter = new IntentFilter(BROADCAST_LOADER_LOADED);
            filter.addAction(BROADCAST_LOADER_FILE_NOT_FOUND);
            filter.addAction(BROADCAST_LOADER_CANCELLED);
            filter.addAction(BROADCAST_LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Clearing the loading name lets the first startLoader call pass its duplicate
                // check.
                this.loadingFileName = "";
            }
        }
        // Receive results from updaterReceiver
        if (this.updaterReceiver == null) {
            // Receive notifications from updater
            IntentFilter filter = new IntentFilter(BROADCAST_FILE_UPDATER_SAVED);
            filter.addAction(BROADCAST_FILE_UPDATER_CANCELLED);
            filter.addAction(BROADCAST_FILE_UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Updater results arrive only for downloads handed to startUpdater.
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister receiver
        if (this.downloaderReceiver != null) {
            // Receivers are removed before the final save, so no late result can act on the cache
            // while it is being released.
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Save the current cache if it has changed
        this.saveIfChanged();
        // Release cache objects
        if (this.cache != null) {
            // Registered maps live on in the static registry after the service is gone, so their
            // listeners are detached to stop callbacks into a destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        // Once cache is null, the CacheControl methods fall back to their empty results.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates to the platform; no cache memory is released here.
        super.onLowMemory();
    }

    /**
     * Handles intents sent to the service
     * @param intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch compares the intent's action with the action constants; unknown actions do
        // nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_AUDIO_CACHE_START)) {
            // Start service
        } else if (action.equals(ACTION_AUDIO_CACHE_SAVE)) {
            // An empty or missing name falls back to currentCacheName; if both are empty,
            // startSaver ignores the empty name and nothing is saved.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    // Save current cache to its file
                    fileName = this.currentCacheName;
                }
            }
            // Check if cache should be saved only if it has changed
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || isSaveNeeded()) {
                // saveCache starts the saver for the current map under the chosen name.
                this.saveCache(fileName);
            }
        } else if (action.equals(ACTION_AUDIO_CACHE_LOAD)) {
            // Same fallback as the save branch: a missing name reloads the current cache file.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    // Load current file again
                    fileName = this.currentCacheName;
                }
            }
            // startLoader ignores an empty name and a name that is already loading.
            this.startLoader(fileName);
        } else if (action.equals(ACTION_AUDIO_CACHE_SET_ITEM)) {
            // Nothing to do
        }
        else if (action.equals(ACTION_AUDIO_CACHE_DOWNLOAD)) {
            // Extras that are missing become null or false; download returns false for a null or
            // empty key.
            this.download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_AUDIO_CACHE_DELETE)) {
            // Delete item
            this.deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Not recreated after the process is killed; work resumes only when the service is next
        // started or bound.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles the task being removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates; downloads keep running after the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true so that onRebind is called when a client binds again
     * @param intent
     * @return true
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }
    
    /**
     * Handles updater results for downloads finished on behalf of another cache. Whatever the
     * outcome, a key still in pendingDownloads is removed and counted as finished, which keeps
     * activeDownloads balanced.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_FILE_UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay runs before the download broadcast; a cancelled PendingIntent is
                    // ignored and the rest of the handling goes on.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // Auto-play file
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only queued keys call onDownloadFinished, because only those were counted by
                    // showForegroundNotification or tracked in pendingDownloads here; others are
                    // only broadcast.
                    if (AudioCacheService.this.isQueued(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        // Broadcast the download
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if (BROADCAST_FILE_UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancelled and error updater results send nothing to clients; they only settle
                // the download bookkeeping.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if (BROADCAST_FILE_UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }


    /**
     * Handlers for received broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Translates downloader broadcasts into cache status changes, client broadcasts and
         * foreground bookkeeping for the current cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the download was requested for the cache that is current now. For
            // example, a download requested under "a" after switching to "b" gives false, and it
            // is then handled here only if the current map also has its key.
            boolean forCurrentCache = (filename != null && filename.equals(AudioCacheService.this.currentCacheName));
            if (BROADCAST_FILE_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // A download started elsewhere is added to pendingDownloads here, so its
                    // finish is counted too.
                    if (forCurrentCache || AudioCacheService.this.cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update status
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(key);
                        // Broadcast file change to registered receivers
                        AudioCacheService.this.broadcast(key,
                                path,
                                AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADING);
                    }
                }
            }
            // A separate if rather than else-if; this changes nothing, since an intent has only
            // one action.
            if (BROADCAST_FILE_DOWNLOADED.equals(action)) {
                // Download completed
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Mark file as downloaded
                        AudioCacheService.this.cache.setDownloaded(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // Auto-play file
                            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePendingDownload, because isQueued would report
                        // false after the key is removed.
                        boolean pending = (forCurrentCache || AudioCacheService.this.isQueued(key));
                        AudioCacheService.this.removePendingDownload(key);
                        // Broadcast the download
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (pending) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                    // A download for another cache is always passed on to the updater, even when
                    // the current map also holds the key and was updated above.
                    if (forCurrentCache == false) {
                        // Update the cache the download was requested for
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.startUpdater(filename, key, path, intent);
                    }
                }
            }
            if (BROADCAST_FILE_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.cache.hasItem(key)) {
                        // Get progress
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0l);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0l);
                        // Get path
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the file name, for example "clip.mp3" for
                        // the path "/data/cache/clip.mp3".
                        String name = (path != null ? getBaseName(path) : "");
                        // Send progress notification
                        Notification notification =
                                AudioCacheService.this.getNotificationBuilder()
                                        .setContentText(name)
                                        .setProgress((int) total,(int) progress,false)
                                        .build();
                        // Uses the same id as the foreground notification, so progress updates
                        // replace that one notification instead of adding new ones.
                        AudioCacheService.this.notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            } else if (BROADCAST_FILE_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.cache.hasItem(key)) {
                        // Update status
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (forCurrentCache || AudioCacheService.this.isQueued(key)) {
                            AudioCacheService.this.removePendingDownload(key);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            } else if (BROADCAST_FILE_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.cache.hasItem(key)) {
                        // Update status
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.ERROR);
                        // A non-empty message is sent as the EXTRA_FILE extra of the error
                        // broadcast; otherwise broadcastError sends an empty EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_AUDIO_CACHE_ERROR);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_FILE, errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(result);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // As with cancellation, only downloads tracked by this service decrement
                        // the active count.
                        if (forCurrentCache || AudioCacheService.this.isQueued(key)) {
                            AudioCacheService.this.removePendingDownload(key);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver of broadcast events from cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Reacts only to results for the file named by savingFileName and clears that name in
         * every outcome. If a cache name is pending, its load starts only after the save has
         * succeeded, been cancelled or failed, so the load never overlaps the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SAVER_SAVED.equals(action)) {
                // Cache has been saved
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Setting the save time makes isSaveNeeded false until the next status change
                    // or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // Broadcast state of cache
                    Intent result = new Intent();
                    result.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(result);
                    // Cleared after the broadcast, so the same name can be saved again later.
                    AudioCacheService.this.savingFileName = "";
                    // Load pending cache if needed
                    if (AudioCacheService.this.pendingCacheName != null &&
                            AudioCacheService.this.pendingCacheName.length() > 0) {
                        // startLoader itself also clears pendingCacheName when the names match;
                        // the assignment below repeats that for the case where startLoader skipped
                        // the call.
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingCacheName);
                        AudioCacheService.this.pendingCacheName = "";
                    }
                }
            } else if (BROADCAST_SAVER_CANCELLED.equals(action)) {
                // Saving has been cancelled
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // Load pending cache if needed
                    if (AudioCacheService.this.pendingCacheName != null &&
                            AudioCacheService.this.pendingCacheName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingCacheName);
                        AudioCacheService.this.pendingCacheName = "";
                    }
                }
            } else if (BROADCAST_SAVER_ERROR.equals(action)) {
                // An error occurred while saving
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    // Load pending cache if needed
                    if (AudioCacheService.this.pendingCacheName != null &&
                            AudioCacheService.this.pendingCacheName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingCacheName);
                        AudioCacheService.this.pendingCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Records a cache name as missing in the private preferences file "AudioCacheService" under
     * "notfound_" plus the name; mergeCache reads the same key to skip that file. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receiver of broadcast events from cache loader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results. Merge loads started by mergeCache are adopted or remembered as
         * missing, and their errors are ignored. Normal loads are accepted only for the current
         * cache name, and their errors only for the name still in loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_LOADER_LOADED.equals(action)) {
                // Cache has finished loading
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A merged cache is adopted only when a map is registered under its name;
                    // otherwise the result is dropped silently.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                       if (AudioCacheService.this.adoptLoadedCache(fileName)) {
                           AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                           // Broadcast state of cache
                           AudioCacheService.this.broadcastLoaded(fileName);
                       }
                    } else if (fileName.equals(AudioCacheService.this.currentCacheName)) {
                        // copy is true, so entries of the map in use are merged over the loaded
                        // map. If nothing is registered under the name, switchToCache's own
                        // startLoader call is skipped, because loadingFileName still holds the
                        // same name until it is cleared below.
                        AudioCacheService.this.switchToCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingCacheName)) {
                            AudioCacheService.this.pendingCacheName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        // Broadcast state of cache
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing the name allows the same file to be loaded again later.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if (BROADCAST_LOADER_CANCELLED.equals(action)) {
                // Loading has been cancelled
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation for a name that is no longer loading is ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (BROADCAST_LOADER_FILE_NOT_FOUND.equals(action)) {
                // Cache file not found
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge file is only remembered, so later mergeCache calls skip it;
                // clients get no error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (BROADCAST_LOADER_ERROR.equals(action)) {
                // An error occurred while loading
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are ignored; only a normal load of the file still in
                // loadingFileName reports an error.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // CacheControl interface
    //////////////////////////////////////////////////////////////////////////////
    public final void setItemStatus(String key, CacheItem.Status status) {
        // All CacheControl methods forward to the current map; after onDestroy sets it to null,
        // setters do nothing and getters return empty or false results.
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        // A placeholder item is returned instead of null when there is no map.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.hasItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String path) {
        if (this.cache != null) {
            return this.cache.getFileName(path);
        }
        return "";
    }

    public final void setItemDownloaded(String key, boolean flag) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, flag);
        }
    }

    public final void setItemValue(String key, int value) {
        if (this.cache != null) {
            this.cache.setValue(key, value);
        }
    }

    public final void setItemValueAndStatus(String key, int value, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setValueAndStatus(key, value, status);
        }
    }


    /**
     * Strips everything up to the last '/', or up to the last '\\' when the path has no '/'. For
     * example, "/a/b/song.mp3" gives "song.mp3", "C:\\x\\t.mp3" gives "t.mp3", a name with no
     * separator is returned unchanged, and null gives "".
     */
    private static String getBaseName(String path) {
        if (path != null) {
            // Strip the directory part
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                path = path.substring(index + 1);
            }
        } else {
            path = "";
        }
        return path;
    }

    /**
     * The receiver fields are null until onCreate registers them and are set back to null in
     * onDestroy; the null checks in both keep registration and removal paired.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The save runs in another service; the result comes back through AudioCacheSaverReceiver.
     */
    private void saveCache(String fileName) {
        // Start a service that saves the cache to a file
        this.startSaver(fileName, this.cache);
    }

     /**
     * Registers a cache associated with a key
     * @param key
     * @param cache
     */
    static public void registerCache(String key, AudioCacheMap cache) {
        // Static registry shared by every instance. A null cache removes the key, a null or empty
        // key is ignored, and the map is created on first use.
        if (key != null && key.length() > 0) {
            // Create caches dictionary if needed
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cachesByKey != null) {
                if (cache != null) {
                    // Add cache to dictionary
                    cachesByKey.put(key, cache);
                } else
                // Remove key from dictionary
                    cachesByKey.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cachesByKey != null) {
            return cachesByKey.get(fileName);
        }
        return null;
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // A save of the name already in savingFileName is not started again. The map is registered
        // under the file name before the saver starts, so it can be found by name through
        // getRegisteredCache.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
            // Create saver Intent
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Register file
            AudioCacheService.registerCache(fileName, cache);
            // Set file Name parameter
            intent.putExtra(EXTRA_FILENAME, fileName);
            // Set file being saved
            this.savingFileName = fileName;
            // Start Intent
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches the current cache to a named file. There are three cases when a map exists. The
     * same name does nothing. With no current name, switchToCache copies the current entries into
     * the new cache. With another current name, the old map is registered and saved under that
     * name, and then switchToCache drops its entries from the new cache. When there is no map, the
     * switch happens without copying.
     */
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            // If there is no current cache, switch to cache
            if (this.cache != null) {
                if (!fileName.equals(this.currentCacheName)) {
                    // Save the current cache to its file
                    if (this.currentCacheName != null && this.currentCacheName.length() > 0) {
                        this.registerCache(this.currentCacheName, this.cache);
                        this.saveCache(this.currentCacheName);
                    } else {
                        this.switchToCache(fileName, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            this.switchToCache(fileName, false);
        }
    }

    /**
     * Loads the specified cache file to be merged into the current cache
     * @param fileName
     */
    public final void mergeCache(String fileName) {
        // Files remembered as missing and the current cache itself are skipped. The loader result
        // arrives with EXTRA_MERGE_AND_DELETE and is handled by adoptLoadedCache.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
            // Skip files already known to be missing
            if (!notFound && !fileName.equals(this.currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * With copy set, entries from the current cache are merged into the registered instance before
     * it replaces it. With copy clear, the current cache is dropped. If nothing is registered, a
     * fresh cache (holding the current entries when copy is set) is registered and filled
     * asynchronously by the loader, and currentCacheName changes immediately either way.
     */
    private void switchToCache(String fileName, boolean copy) {
        // Try to get cache instance
            AudioCacheMap upstreamCache = AudioCacheService.getRegisteredCache(fileName);
            // A registered map is reused directly; otherwise a new map is created and the loader
            // is asked to fill it.
            if (upstreamCache == null) {
                // Create a fresh cache, holding the current entries when copy is set
                AudioCacheMap previousCache = this.cache;
                this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
                // With copy set, the previous map's entries are merged into the new empty map
                // before it is registered.
                if (copy && previousCache != null) {
                    this.cache.mergeFrom(previousCache);
                }
                // Assign listener to cache
                this.cache.statusListener = statusListener;
                // Register the new base cache
                AudioCacheService.registerCache(fileName, this.cache);
                // Load cache and merge with current active cache
                this.startLoader(fileName);
            } else {
                // Attach listeners to the registered cache
                upstreamCache.deleteListener = this.deleteListener;
                // The listeners are moved onto the registered map so that its status changes and
                // deletions reach this service.
                upstreamCache.statusListener = this.statusListener;
                if (copy) {
                    if (upstreamCache != this.cache) {
                        // Adopt statuses from current cache
                        if (this.cache != null) {
                            upstreamCache.mergeFrom(this.cache);
                        }
                    }
                }
                this.cache = upstreamCache;
            }
        // The name changes last, after the map swap, so currentCacheName always refers to the map
        // that is now in use.
        this.currentCacheName = fileName;
   }

    /**
     * Returns true when the key is already queued, already present on disk, or a download was
     * started; returns false when there is no cache, the key is null or empty, or the network is
     * unavailable. The foreground notification is shown and the active count raised only when a
     * download is started.
     */
    public final boolean download(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // The queue check comes first, so a key that is already queued returns true even when
        // there is no map.
        if (isQueued(key)) {
            // Already in queue
            return true;
        }

        if (this.cache == null) {
            return false;
        }
        // If download target exists, exit
        if (key != null && key.length() > 0) {
            // force skips this shortcut. Without it, an item marked downloaded whose file still
            // exists becomes READY and is reported as already in the cache, with no network use.
            if (!force && cache.isDownloaded(key) == true) {
                // File already exists in cache
                String path = cache.getPath(key);
                File file = new File(path);
                if (file.exists() == true) {
                    // Set status
                    cache.setStatus(key, CacheItem.Status.READY);
                    // Broadcast that the file is already in the cache
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Check network
            if (NetworkUtils.isAvailable()) {
                // Create foreground notification
                Notification notification = this.getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises activeDownloads; this is matched by onDownloadFinished when the download
                // finishes, is cancelled or fails.
                showForegroundNotification(notification);
                // Set status
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // Create cache directory if needed
                File cacheDirectory = new File(this.cache.getDirectory());
                // The result of mkdirs is not checked; a directory that already exists is fine.
                cacheDirectory.mkdirs();
                // Compute path from URI
                String path;
                // The stored path is read back from the map for the intent, so the downloader
                // writes to the same path the cache records.
                path = cache.computePath(key);
                // Add URI and path to cache
                cache.setPath(key, path);
                // Download to file
                Intent intent = new Intent(this, FileDownloader.class);
                // Add URI and path
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                // Asks for audio content, and passes text/html as an unacceptable MIME type.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache it belongs to, so FileDownloaderReceiver can
                // tell a current-cache download from one for a cache that was switched away.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentCacheName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // Always false here; force only affects the shortcut check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                startService(intent);
                // The key becomes pending only after the downloader has been started; a repeat
                // call returns true at the isQueued check.
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Download without force or autoplay.
     */
    public final boolean queueDownload(String key) {
        return this.download(key, false, false, null);
    }

    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            // If item is queued or downloading, attempt cancel
            CacheItem.Status status = this.cache.getStatus(key);
            // Only QUEUED or DOWNLOADING items get a cancel request; the result arrives later as a
            // downloader CANCELLED broadcast.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(ACTION_FILE_DOWNLOADER_CANCEL,
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network reports available and the item is marked downloaded, even
     * if the path is empty or the file is missing. Removing an existing file finishes
     * asynchronously through FileDeleter. A file that is already gone updates the item at once,
     * without a broadcast.
     */
    public final boolean deleteCache(String key) {
        boolean result = false;
        if (this.cache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable() && this.cache.isDownloaded(key)) {
                // Delete file
                final String path = this.cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists() == true) {
                        // The callback changes the cache only after a successful delete; on
                        // failure the item stays marked downloaded and an error naming the path is
                        // broadcast.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    AudioCacheService.this.cache.setDownloaded(key, false);
                                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // Not found: file is already gone
                        this.cache.setDownloaded(key, false);
                        this.cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

 //////////////////////////////////////////////////////////////////////////////
    // Broadcast Events
    /////////////////////////////////////////////////////////////////////////////

    private void broadcast(String key, String path, String action) {
        // Common form of item broadcasts: the key in EXTRA_FROM_URI, the file path in
        // EXTRA_TO_PATH and the default category.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        this.broadcast(key, path, BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
    }

    final void broadcastDownloaded(String key, String path) {
        this.broadcast(key, path, BROADCAST_AUDIO_CACHE_DOWNLOADED);
    }

    final void broadcastDeleted(String key, String path) {
        this.broadcast(key, path, BROADCAST_AUDIO_CACHE_DELETED);
    }

 /**
     * Broadcasts a generic error
     */
    final void broadcastError() {
        // Broadcast state of cache
        Intent result = new Intent();
        result.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks the error as generic, with no message or item.
        result.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the downloader error path, the message travels in EXTRA_ERROR_MESSAGE and the key
        // in EXTRA_FILE.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache file has been loaded
     */
    final void broadcastLoaded(String fileName) {
        Intent result = new Intent();
        result.setAction(BROADCAST_AUDIO_CACHE_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts that saving or loading a cache file was cancelled
     */
    final void broadcastCancelled(String fileName) {
        Intent result = new Intent();
        result.setAction(BROADCAST_AUDIO_CACHE_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(result);
    }


    /**
     * Starts the loader service for the given cache file
     */
    final void startLoader(String fileName) {
        // Ignores empty names and the file already being loaded; loadingFileName is cleared again
        // by the loader receiver.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            // Create loader Intent
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            // Set file name
            intent.putExtra(EXTRA_FILENAME, fileName);
            // Set file being loaded
            this.loadingFileName = fileName;
            // Start Intent
            AudioCacheService.this.startService(intent);
            // Clear pending cache if same
            if (fileName.equals(this.pendingCacheName)) {
                // A pending name that is now being loaded no longer needs to wait.
                this.pendingCacheName = "";
            }
        }
    }

    /**
     * Merges the specified cache over the current one and deletes the file
     * @param fileName
     * @return
     */
    private boolean adoptLoadedCache(String fileName) {
        // Adopts a merge load. The map registered under the loaded name becomes the current map,
        // with the current entries merged over it, and is registered under currentCacheName. The
        // loaded file is then deleted, its name marked missing and dropped from the registry, so
        // it is merged only once. Returns false for the current name or when nothing is registered
        // under the name.
        boolean adopted = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentCacheName) ) {
            // Try to get cache instance
            AudioCacheMap upstreamCache = AudioCacheService.getRegisteredCache(fileName);
            if (upstreamCache != null) {
                if (upstreamCache != null) {
                    // Attach listeners to the loaded cache
                    upstreamCache.deleteListener = this.deleteListener;
                    upstreamCache.statusListener = this.statusListener;
                    if (upstreamCache != this.cache) {
                        // Adopt statuses from current cache
                        if (this.cache != null) {
                            upstreamCache.mergeFrom(this.cache);
                        }
                    }
                    this.cache = upstreamCache;
                    // Registering under the current name makes later saves and switches find the
                    // adopted map under that name.
                    AudioCacheService.registerCache(this.currentCacheName, this.cache);
                }
                // Delete file
                File file = getFileStreamPath(fileName);
                // The path is captured as a final string for the deleter, which runs
                // asynchronously and whose result is ignored.
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    deleter.execute(path);
                }
                // Marked even when the file was already missing, so mergeCache skips this name
                // from now on.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (cachesByKey != null) {
                        cachesByKey.remove(fileName);
                    }
                }
                adopted = true;
            }
        }
        return adopted;
    }

    /**
     * Starts the updater service to mark a downloaded file in the cache it was requested for
     * @param fileName
     * @param key
     * @param path
     * @param intent
     */
    private void startUpdater(String fileName, String key, String path, Intent intent) {
        // Needs a cache name, key and path that are all non-empty; otherwise nothing is started.
        if (fileName != null && fileName.length() > 0
                && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent updaterIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // Pass on the extras of the downloader broadcast
            if (intent != null) {
                // Copies every extra of the downloader broadcast, so the autoplay flag and
                // autoplay intent go with the request.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
            updaterIntent.putExtra(EXTRA_KEY, key);
            updaterIntent.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Saving and download bookkeeping
    //////////////////////////////////////////////////////////////////////////////
    private void saveIfChanged() {
        // The current name is used; startSaver ignores it when it is empty.
        if (this.isSaveNeeded()) {
            // Save cache
            this.startSaver(this.currentCacheName, this.cache);
        }
    }

    private boolean isSaveNeeded() {
        // Both times start at zero, so no save is needed before the first change. For example, a
        // change at 1000 and a save at 900 gives true, and a save at 1200 gives false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Keys of downloads this service is tracking; null whenever it holds nothing.
     */
    private Set<String> pendingDownloads;

    /**
     * Count of downloads started through showForegroundNotification and not yet finished; the
     * foreground notification stays while it is above zero.
     */
    private int activeDownloads;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on first use and reused for both the foreground and the progress
        // notifications, so text set by one call, such as setContentText, stays until it is set
        // again.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return this.notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        this.activeDownloads ++;
        // Runs for every started download; calling startForeground again with the same id only
        // replaces the notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    final boolean isQueued(String key) {
        // Safe to call with a null key or before any download, in which case it returns false.
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        // Adding a key twice keeps one entry, so the key needs only one removal.
        this.pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            // Dropping the empty set keeps the rule that an empty set is stored as null.
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Balances showForegroundNotification, which raises the count once for each download that is
     * started. When the count reaches zero (clamped so a stray extra finish
     * cannot drive it negative), the cache is saved if it changed and the foreground notification
     * is removed.
     */
    private void onDownloadFinished() {
        // For example, starting two downloads gives a count of 2. The first finish leaves 1 and
        // changes nothing else; the second reaches 0, saves if needed and removes the foreground
        // notification.
        this.activeDownloads --;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // Save cache if changed
            this.saveIfChanged();
            // Hide notification
            stopForeground(true);
        }
    }

}
