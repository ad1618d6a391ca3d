/*
 * Keeps a per-uri cache of downloaded audio items for whichever cache file is current, and hands
 * downloading, saving, loading and updating of other cache files to separate worker services.
 * Requests arrive as onStartCommand intents or as PlaybackSession calls through the binder. The
 * service then starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and
 * learns their outcome from local broadcasts caught by four receivers registered in onCreate.
 * Outcomes are re-sent under this class's own broadcast actions, and status changes also reach an
 * optional listener. Shared state covers the live cache, the current, in-flight and pending file
 * names, the pending download uris, a foreground counter tied to a progress notification, and a
 * static name-to-cache map that keeps caches reachable after a switch.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaybackSession {
    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted there but lead to no
     * work.
     */
    final static String ACTION_START = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.START";

    final static String ACTION_SET_ITEM = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.SET_ITEM";
    final static String ACTION_SAVE_CACHE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.SAVE_CACHE";
    final static String ACTION_LOAD_CACHE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.LOAD_CACHE";

    /**
     * DOWNLOAD reads the four extras below, and the same extra names are reused in the intent sent
     * to FileDownloader and in its result broadcasts.
     */
    final static String ACTION_DOWNLOAD = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DOWNLOAD";
    final static String EXTRA_FROM_URI = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.ACCEPT_HEADER";
    final static String EXTRA_AUTOPLAY = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY";
    final static String EXTRA_AUTOPLAY_INTENT = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY_INTENT";

    final static String ACTION_DELETE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DELETE";

    /**
     * Public extras appear in this service's outgoing broadcasts and in the intents exchanged with
     * the worker services; EXTRA_KEY and EXTRA_PATH carry the uri and file path in updater
     * results.
     */
    public final static String EXTRA_FILENAME = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FILENAME";
    public final static String EXTRA_FILE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FILE";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.OVERWRITE";
    public final static String EXTRA_STATUS = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.ERROR_MESSAGE";
    public final static String EXTRA_MERGE_AND_DELETE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.MERGE_AND_DELETE";
    public final static String EXTRA_TIMESTAMP = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TIMESTAMP";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_KEY = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.KEY";
    public final static String EXTRA_PATH = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PATH";
    public final static String EXTRA_PROGRESS_BYTES = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TOTAL_BYTES";

    /**
     * Broadcasts this service sends through LocalBroadcastManager, always with CATEGORY_DEFAULT,
     * so only receivers in the same process get them.
     */
    public static final String ACTION_STATUS_CHANGE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_DOWNLOADING = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.ERROR";
    public static final String ACTION_SAVED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_LOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.broadcast.LOADED";

    /**
     * Action names of the worker services' broadcasts; the receivers compare them by string
     * equality, so they must match what the workers send exactly.
     */
    private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.action.CANCEL";
    private static final String FILE_DOWNLOADER_DOWNLOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_DOWNLOADING = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_PROGRESS = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_CANCELLED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.ERROR";

    private static final String SAVER_SAVED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_LOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.ERROR";

    /**
     * UPDATER_ACTION_SET_DOWNLOADED starts AudioCacheUpdater, while the other three are the
     * results it reports back.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Private preferences hold one boolean per cache file that was found missing or was merged
     * away, keyed by prefix plus file name, for example "notfound_a.cache" for "a.cache".
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFERENCES_NOTFOUND_PREFIX = "notfound_";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager mgr;
    /**
     * lastSaveTime is the start time the saver echoes back, not the time its result arrived;
     * lastChangeTime is set on each status change and on each successful load or merge.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file whose save or load is in flight, or "" when none; results for other names
     * are ignored, and a second job for the same name is not started.
     */
    private String saverFileName;
    private String loaderFileName;
    /**
     * currentFileName names the cache file the live cache belongs to and stays "" until a file is
     * chosen; pendingFileName is a file loaded once the in-flight save ends, whatever its outcome.
     */
    private String currentFileName = "";
    private String pendingFileName = "";

    /**
     * Static, so every instance of this service in the process shares it; created lazily as a
     * ConcurrentHashMap by putCache and read through getCache.
     */
    private static Map<String, AudioCacheMap> cacheByName;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Reports a cache-driven deletion: DELETED when the media files went away, otherwise ERROR
     * with a localized message naming the path.
     */
    @SuppressWarnings("FieldCanBeLocal") private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean mediaFilesDeleted) {
            if(mediaFilesDeleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at field initialisation, before onCreate runs; onCreate replaces it only when it is
     * null or EMPTY.
     */
    private  AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    private PlaybackSession.StatusListener listener;

    /**
     * Installed on whichever cache is current, so switching caches must reattach it, as
     * switchCache and mergeCache do.
     */
    private PlaybackSession.StatusListener cacheListener = new PlaybackSession.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Every status change moves lastChangeTime forward, which is what makes
            // hasUnsavedChanges true until a save started after it reports SAVED.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.mgr.sendBroadcast(new Intent()
                    .setAction(ACTION_STATUS_CHANGE)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_STATUS, status.name())
                    .putExtra(EXTRA_FILE, uri)
            );
            if(AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(uri, status);
        }
    };
    /**
     * Counts downloads holding the foreground notification; each startForegroundNotification call
     * adds one and each finished, cancelled or failed counted download removes one.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Uris whose download this service started or saw begin; kept null rather than empty, so it
     * must be read through isPendingDownload.
     */
    private Set<String> pendingDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this same service instance, so every client shares
        // one cache.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The "audio_cache" channel is needed on Android O and later because the notification
        // builder posts to that channel id; it is low importance, hidden on the lock screen,
        // without badge, lights or vibration.
        this.mgr = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser has usually made the cache already; either way the status listener
        // is attached here.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        this.cache.statusListener = this.cacheListener;

        // Each receiver is created and registered only once per instance; onDestroy unregisters it
        // and resets the field.
        if(this.downloaderReceiver == null) {
            IntentFilter f = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);
            f.addAction(FILE_DOWNLOADER_DOWNLOADING);
            f.addAction(FILE_DOWNLOADER_PROGRESS);
            f.addAction(FILE_DOWNLOADER_CANCELLED);
            f.addAction(FILE_DOWNLOADER_ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null)
                this.mgr.registerReceiver(this.downloaderReceiver, f);
        }

        if(this.saverReceiver == null) {
            IntentFilter f = new IntentFilter(SAVER_SAVED);
            f.addAction(SAVER_CANCELLED);
            f.addAction(SAVER_ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.mgr.registerReceiver(this.saverReceiver, f);
                // No save is in flight at start, so the first startSaver call for any name is
                // allowed.
                this.saverFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter f = new IntentFilter(LOADER_LOADED);
            f.addAction(LOADER_FILE_NOT_FOUND);
            f.addAction(LOADER_CANCELLED);
            f.addAction(LOADER_ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.mgr.registerReceiver(this.loaderReceiver, f);
                this.loaderFileName = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter f = new IntentFilter(UPDATER_SAVED);
            f.addAction(UPDATER_CANCELLED);
            f.addAction(UPDATER_ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null)
                this.mgr.registerReceiver(this.updaterReceiver, f);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no worker result reaches this instance while its cache is
        // being torn down.
        if(this.downloaderReceiver != null) {
            this.mgr.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.mgr.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saverFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.mgr.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.mgr.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before the cache is nulled, because startSaver registers this.cache under the
        // current name for the saver.
        saveIfChanged();

        // The cache may live on in the static map, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if(this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals(ACTION_START)) {
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing name falls back to the current file; when both are empty,
            // startSaver returns without doing anything.
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            if((fn == null || fn.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fn = this.currentFileName;
            // With onlyIfChanged, the save is skipped unless a change came after the last save
            // start, as hasUnsavedChanges reports.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if(!onlyIfChanged || hasUnsavedChanges())
                saveFile(fn);
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            if((fn == null || fn.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fn = this.currentFileName;
            loadFile(fn);
        }
        else if(action.equals(ACTION_SET_ITEM)) {
        }
        else if(action.equals(ACTION_DOWNLOAD)) {
            // The boolean result of startDownload is not used on this path; callers learn the
            // outcome from the broadcasts.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(uri, overwrite, autoplay, pintent);
        }
        else if(action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed with no
        // intents left to deliver.
        return START_NOT_STICKY;
    }

    /**
     * This compares wall-clock milliseconds. For example, a status change at 5000 after a save
     * started at 4000 means unsaved changes, and a save started at 6000 clears them.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Handles saver results only for the file in saverFileName. Each of the three outcomes clears
     * that name so a new save can start, and then starts any pending load, which keeps a load from
     * overlapping the save before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.saverFileName)) {
                    // The timestamp is the save's start time; for example, a save started at 4000
                    // with a status change at 5000 leaves lastSaveTime 4000 < 5000, so the change
                    // still counts as unsaved. A missing extra gives 0.
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.saverFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.saverFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saverFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.saverFileName)) {
                    // This error broadcast carries an empty EXTRA_FILE, so listeners cannot tell
                    // which save failed.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saverFileName = "";
    
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each helper sends one local broadcast with CATEGORY_DEFAULT and the given file name or uri
     * and path extras.
     */
    void broadcastSaved(String fileName) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    final void broadcastLoaded(String fileName) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    final void broadcastDeleted(String uri, String path) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastCancelled(String fileName) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    /**
     * Generic error with no message and an empty file; used when a save or load fails or a
     * download error arrives without text.
     */
    final void broadcastError() {
        this.mgr.sendBroadcast(new Intent().setAction(ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILE, ""));
    }

    final void broadcastErrorMessage(String uri, String message) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message)
                .putExtra(EXTRA_FILE, uri));
    }

    void broadcastDownloading(String uri, String path) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastDownloaded(String uri, String path) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        this.mgr.sendBroadcast(new Intent()
                .setAction(ACTION_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    /**
     * Handles two kinds of load: plain loads started by loadFile, and merge loads from
     * loadAndMergeFile, marked with EXTRA_MERGE_AND_DELETE. A plain LOADED is accepted only when
     * the name is the current file, whatever loaderFileName holds; CANCELLED and errors are
     * matched against loaderFileName. Merge results never touch loaderFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            // A merge changes the live cache, so it is stamped as a change and the
                            // next conditional save writes the merged result.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // With merging on, items gathered in the live cache while the load ran are
                        // folded into the cache now registered under this name.
                        switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName))
                            AudioCacheService.this.pendingFileName = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing the in-flight name lets loadFile start the same file again
                        // later.
                        AudioCacheService.this.loaderFileName = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.loaderFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loaderFileName = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A missing merge source is flagged in preferences so loadAndMergeFile does
                    // not try that file again.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loaderFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loaderFileName = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped silently; only a plain load in flight
                // reports an error.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loaderFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loaderFileName = "";
                }
            }
        }
    }

    /**
     * Each downloader result carries the cache file name it was started for. Results for the
     * current file, or for uris the live cache reports ready, update the live cache and the
     * foreground count. Finished downloads for any other file name go to AudioCacheUpdater, so
     * that file's saved cache learns of them. When a uri is ready in the live cache but the file
     * name differs, both steps run.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentFile = (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName));

            if(FILE_DOWNLOADER_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Also records the uri as pending, since the download may have been started by a
                // request not counted here; the set ignores duplicates.
                if(uri != null && uri.length() > 0 && (currentFile || AudioCacheService.this.cache.isReady(uri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            // The action checks are separate ifs, but the action equals at most one constant, so
            // only one branch runs.
            if(FILE_DOWNLOADER_DOWNLOADED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.isReady(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        AudioCacheService.this.cache.setDownloaded(uri, true);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent travels with the download; a PendingIntent
                        // already cancelled is skipped.
                        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPendingDownload
                        // false; this keeps each decrement paired with the increment of a counted
                        // download.
                        boolean updateForegroundCount = currentFile || isPendingDownload(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (updateForegroundCount) {
                            decrementForegroundCount();
                        }
                    }
                    // The updater gets all downloader extras, including the autoplay ones, and its
                    // outcome returns through AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startAudioCacheUpdater(audioCacheFileName, uri, path, intent);
                    }
                }
            }
            if(FILE_DOWNLOADER_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.isReady(uri)) {
                        // Feeds the shared notification; for example total 3000000 and progress
                        // 1500000 show a half-full bar.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Shows only the last path segment, for example "song.mp3" for
                        // "/cache/dir/song.mp3".
                        String fileName = "";
                        if (path != null)
                            fileName = getFileName(path);

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification rather than adding another.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download only sets CANCELLED and releases its foreground slot; no cancel
            // broadcast is sent for downloads.
            if(FILE_DOWNLOADER_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.isReady(uri)) {
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (currentFile || isPendingDownload(uri)) {
                            removePendingDownload(uri);
                            decrementForegroundCount();
                        }
                    }
                }
            }
            // Uses the downloader's message when present, otherwise the generic error broadcast.
            if(FILE_DOWNLOADER_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.isReady(uri)) {
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.ERROR);
                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(uri, msg);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isPendingDownload(uri)) {
                            removePendingDownload(uri);
                            decrementForegroundCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater results by the uri in EXTRA_KEY. SAVED fires any autoplay intent and always
     * broadcasts DOWNLOADED; in all three outcomes a uri still pending is removed and releases its
     * foreground slot. CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        decrementForegroundCount();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        decrementForegroundCount();
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        decrementForegroundCount();
                    }
                }
            }
        }
    }

    /**
     * Created once and reused, so content text set by a progress update stays until overwritten;
     * startDownload resets it to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            // The channel id must match the channel created in onCreate, or the notification is
            // not shown on Android O and later.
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

    /**
     * Calling startForeground again with the same id only replaces the notification, so each call
     * just adds one to the counter.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing unless file name, uri and path are all non-empty. All downloader extras are
     * copied first, and the three set below then override any copies with the same keys.
     */
    private void startAudioCacheUpdater(String audioCacheFileName, String fromURI, String path, Intent downloaderIntent) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
            fromURI == null || fromURI.isEmpty() ||
            path == null || path.isEmpty())
            return;

        Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                getApplicationContext(), AudioCacheUpdater.class);

        if (downloaderIntent != null) {
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
        intent.putExtra(EXTRA_KEY, fromURI);
        intent.putExtra(EXTRA_PATH, path);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' only when there is no '/':
     * "a/b/c.mp3" gives "c.mp3", "C:\\x\\y.ogg" gives "y.ogg", "song" is unchanged, and "dir/"
     * gives "".
     */
    static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }

        int ix = uri.lastIndexOf('/');
        if (ix < 0)
            ix = uri.lastIndexOf('\\');
        if (ix >= 0)
            uri = uri.substring(ix + 1);

        return uri;
    }

    /**
     * Clamped at zero so surplus decrements cannot drive the count negative; on reaching zero,
     * pending changes are saved and the foreground notification is removed.
     */
    private void decrementForegroundCount() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves under the current file name; startSaver skips an empty name and a save already running
     * for that name.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    /**
     * ArraySet is created on first use; adding a uri twice has no effect.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(uri);
    }

    /**
     * The set goes back to null when emptied, which isPendingDownload treats as empty.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            return;
        }
        this.pendingDownloads.remove(uri);
        if (this.pendingDownloads.isEmpty())
            this.pendingDownloads = null;
    }

    final boolean isPendingDownload(String uri) {
        return this.pendingDownloads != null
                && uri != null
                && this.pendingDownloads.contains(uri);
    }

    /**
     * Makes the cache registered under fileName the live cache. When none is registered, a new
     * empty cache becomes current, is registered, and a load is started; when that load reports
     * LOADED, this method runs again with merging on and picks up whatever cache is then
     * registered. When one exists, listeners are reattached and, if asked, the old live cache's
     * items are merged into it.
     */
    private void switchCache(String fileName, boolean mergeOldCache) {
        AudioCacheMap ac;

        ac = getCache(fileName);

        if (ac == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            this.cache.statusListener = cacheListener;
            putCache(fileName, this.cache);
            loadFile(fileName);
        } else {
            ac.deleteListener = cacheDeleteListener;
            ac.statusListener = cacheListener;
            if (mergeOldCache && this.cache != null && ac != this.cache) {
                ac.merge(this.cache);
            }

            this.cache = ac;
        }

        // Set in both branches, so from here on results tagged with this name count as current.
        this.currentFileName = fileName;
    }

    /**
     * Folds the live cache into the separately loaded cache for fileName, makes that the live
     * cache under the current name, then deletes fileName's file, flags it not found and drops it
     * from the map. Returns false for an empty name, the current file's name, or a name with no
     * registered cache.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName)) {
            return false;
        }

        AudioCacheMap ac = getCache(fileName);

        if (ac != null) {
            if (ac != null) {
                ac.deleteListener = cacheDeleteListener;
                ac.statusListener = cacheListener;
                if (ac != this.cache && this.cache != null) {
                    ac.merge(this.cache);
                }

                this.cache = ac;
                putCache(this.currentFileName, this.cache);
            }
            // The file is looked up in the app's private files directory, where getFileStreamPath
            // resolves names.
            File fdel= getFileStreamPath(fileName);
            String path = fdel.getAbsolutePath();
            if (fdel.exists()) {
                // The deletion outcome is ignored; the file is flagged not found whether or not it
                // was removed.
                MediaFilesDeleter mediaFilesDeleter = new MediaFilesDeleter(new MediaFilesDeleter.Listener() {
                    @Override
                    public void onCompleted(final boolean mediaFilesDeleted) {
                    }
                });
                mediaFilesDeleter.execute(path);
            }
            markNotFound(this, fileName);

            if (fileName != null && fileName.length() > 0 && cacheByName != null)
                cacheByName.remove(fileName);
            return true;
        }
        return false;
    }

    /**
     * Missing flags, empty names and a null preferences object all read as not flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(PREFERENCES_NOTFOUND_PREFIX+fileName, false);
            }

        return notFound;
    }

    /**
     * A null cache removes the entry, so putCache also serves to unregister a name; empty names
     * are ignored.
     */
    public static void putCache(String fileName, AudioCacheMap ac) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheByName == null)
            cacheByName = new ConcurrentHashMap<>();

        if (cacheByName == null)
            return;

        if (ac != null)
            cacheByName.put(fileName, ac);
        else
            cacheByName.remove(fileName);
    }

    /**
     * Returns null for an empty name, for a map not yet created, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName == null
                || fileName.length() <= 0
                || cacheByName == null)
                ? null
                : cacheByName.get(fileName);
    }

    /**
     * apply writes in the background; nothing in this class clears the flag once set.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putBoolean(PREFERENCES_NOTFOUND_PREFIX+fileName, true);
        editor.apply();
    }

    /**
     * The cache is registered under fileName before the saver starts, so a lookup by that name
     * finds this cache. A second request for a name already being saved is dropped until the saver
     * reports.
     */
    private void startSaver(String fileName, AudioCacheMap ac) {
        if(fileName == null || fileName.length() <= 0 || ac == null || fileName.equals(this.saverFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, ac);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The save counts from when it starts: a change made while it runs is saved later.
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // The saver receiver matches results against this name and clears it on any outcome.
        this.saverFileName = fileName;

        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName))
                    return; //nothing to do
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrentCache();
            }

            switchCache(fileName, false);
        }
    }

    /**
     * Returns "" when there is no live cache.
     */
    public final String getCacheDirectory() {
        return (this.cache != null)
                ? this.cache.getDirectory()
                : "";
    }

    @Override
    public final boolean download(String uri) {
        // Plain download: no overwrite, no autoplay, no PendingIntent.
        return startDownload(uri, false, false, null);
    }

    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pintent) {
        if (isPendingDownload(uri))
            return true;
        // The foreground notification is started before the uri or the cache is checked; each
        // return below that starts no download lowers foregroundCount again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        if(this.cache == null || uri == null || uri.length() <= 0) {
            decrementForegroundCount();
            return false;
        }

        String path;

        // An item whose file has gone missing falls through and is downloaded again under a new
        // path.
        if(!overwrite && this.cache.hasItem(uri)) {
            path = this.cache.getItemPath(uri);
            if (new File(path).exists()) {
                this.cache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                decrementForegroundCount();
                return true;
            }
        }

        // When storage is unavailable, nothing is queued.
        if(!StorageUtils.isStorageAvailable()) {
            decrementForegroundCount();
            return false;
        }

        // Setting QUEUED goes through the status listener, which stamps a change and broadcasts
        // STATUS_CHANGE.
        this.cache.setStatus(uri, CacheItem.Status.QUEUED);
        new File(this.cache.getDirectory()).mkdirs();

        // A fresh path is created and stored before the intent is built, and the intent reads it
        // back from the cache.
        path = this.cache.newItemPath(uri);
        this.cache.setItemPath(uri, path);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, this.cache.getItemPath(uri));
        i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current cache file, which the receiver later compares to
        // decide between a live update and AudioCacheUpdater.
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if(pintent != null)
            i.putExtra(EXTRA_AUTOPLAY_INTENT, pintent);

        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether an existing cached file ends the call early.
        i.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        // Responses typed text/html are refused, so an HTML page is not stored as audio.
        unacceptable.add("text/html");
        i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(i);
        // Marked pending after the request is sent; a later DOWNLOADING result adds it again
        // without effect.
        addPendingDownload(uri);
        return true;
    }

    @Override
    public final boolean isReady(String uri) {
        return (this.cache != null)
                ? this.cache.isReady(uri)
                : false;
    }

    @Override
    public final boolean hasItem(String uri) {
        return (this.cache != null)
                ? this.cache.hasItem(uri)
                : false;
    }

    @Override
    public final String getItemPath(String uri) {
        return (this.cache != null)
                ? this.cache.getItemPath(uri)
                : "";
    }

    @Override
    public final String getItemName(String uri) {
        return (this.cache != null)
                ? this.cache.getItemName(uri)
                : "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED result then sets
     * the status and releases the foreground slot.
     */
    @Override
    public final void cancelDownload(String uri) {
        if(this.cache == null || uri == null || uri.length() <= 0)
            return;

        CacheItem.Status status = this.cache.getStatus(uri);

        if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent i = new Intent(FILE_DOWNLOADER_ACTION_CANCEL,
                    null, getApplicationContext(), FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
            startService(i);
        }
    }

    @Override
    public final boolean deleteItem(final String uri) {

        if(this.cache == null || uri == null || uri.length() <= 0 || !StorageUtils.isStorageAvailable())
            return false;

        if (this.cache.hasItem(uri)) {
            final String path = this.cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    MediaFilesDeleter mediaFilesDeleter = new MediaFilesDeleter(new MediaFilesDeleter.Listener() {
                        @Override
                        public void onCompleted(final boolean mediaFilesDeleted) {
                            if (mediaFilesDeleted) {
                                AudioCacheService.this.cache.setDownloaded(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    mediaFilesDeleter.execute(path);
                } else {
                    this.cache.setDownloaded(uri, false);
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * With no live cache this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        return (this.cache != null)
                ? this.cache.getItem(uri)
                : CacheItem.empty();
    }

    /**
     * These setters forward to the live cache and do nothing when there is none.
     */
    public final void setItemFlag(String uri, boolean downloaded) {
        if (this.cache != null)
            this.cache.setDownloaded(uri, downloaded);
    }

    public final void setItemState(String uri, CacheItem.Status state) {
        if (this.cache != null)
            this.cache.setStatus(uri, state);
    }

    public final void setItemSize(String uri, int size) {
        if (this.cache != null)
            this.cache.setSize(uri, size);
    }

    public final void setItemSizeAndState(String uri, int size, CacheItem.Status state) {
        if (this.cache != null)
            this.cache.setSizeAndStatus(uri, size, state);
    }

    /**
     * A load already running for the same name is not started again. loaderFileName is set before
     * the worker starts so the receiver can match its result, and a matching pending load is
     * cleared.
     */
    final void loadFile(String fileName) {
        if(fileName == null || fileName.length() <= 0 || fileName.equals(this.loaderFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.loaderFileName = fileName;
        startService(intent);
        if(fileName.equals(this.pendingFileName))
            this.pendingFileName = "";
    }

    /**
     * Skips the current file and files flagged not found. It does not set loaderFileName, so merge
     * loads of several files can run together; their results are told apart by the merge flag.
     */
    public final void loadAndMergeFile(String fileName) {
        if(fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Saves the live cache under the given name, which may differ from the current file.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Registers the live cache under its current name before saving, so it stays reachable by name
     * after a switch.
     */
    private void saveCurrentCache() {
        putCache(this.currentFileName, this.cache);
        saveFile(this.currentFileName);
    }
}
